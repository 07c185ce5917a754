/*
 * Creates labelled items numbered from a static counter shared by all calls, flagging the first
 * half of each batch.
 */
package app.audio;

import java.util.ArrayList;

public class NumberedItem {

    private static int counter = 0;

    private String label;
    private boolean half;

    public NumberedItem(String label, boolean half) {
        this.label = label;
        this.half = half;
    }

    // labels keep counting across calls; the first half of each batch is flagged
    public static ArrayList<NumberedItem> buildItems(int count) {
        ArrayList<NumberedItem> items = new ArrayList<NumberedItem>();
        for (int i = 1; i <= count; i++) {
            // A first call buildItems(3) gives labels 1 to 3 with only i=1 flagged, since 3/2 is
            // 1; a following buildItems(2) gives 4 and 5 with 4 flagged.
            items.add(new NumberedItem("" + (++counter), i <= count / 2));
        }
        return items;
    }

    public String getLabel() {
        return label;
    }
    public boolean getHalf() {
        return half;
    }

}
