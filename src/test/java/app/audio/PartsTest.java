/*
 * Each test builds one helper directly, without the activity or the service, then writes and reads
 * back values or inflates a row layout and asserts the result.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import com.dravevio.saadghamdi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The parts the jobs rest on: stored state, numbered items and the bundled font. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void audioStorageKeepsIndexVersesAndRatingUntilCleared() {
        AudioStorage storage = new AudioStorage(RuntimeEnvironment.getApplication());
        // Before anything is stored, the rating count reads -1 and the list null; after clear, the
        // index reads 0 and the other two return to these values.
        assertEquals(-1, storage.getRatingCount());
        assertNull(storage.getAudioList());
        ArrayList<Verse> verses = new ArrayList<>();
        verses.add(new Verse("2", "البقرة", "La Vache", "286", "مدنية", "https://host/002.mp3"));
        storage.setAudioList(verses);
        storage.setAudioIndex(12);
        storage.setRatingCount(0);

        Verse stored = storage.getAudioList().get(0);
        assertEquals("البقرة", stored.getArabicName());
        assertEquals("286", stored.getVersesCount());
        // The sixth constructor argument is the one read back through getInfo.
        assertEquals("https://host/002.mp3", stored.getInfo());
        assertEquals(12, storage.getAudioIndex());
        assertEquals(0, storage.getRatingCount());

        storage.clear();
        assertEquals(0, storage.getAudioIndex());
        assertEquals(-1, storage.getRatingCount());
        assertNull(storage.getAudioList());
    }

    @Test
    public void numberedItemsKeepCountingAndFlagTheFirstHalf() {
        ArrayList<NumberedItem> first = NumberedItem.buildItems(5);
        ArrayList<NumberedItem> second = NumberedItem.buildItems(2);
        // The first label is not assumed, since numbering continues across calls in the same
        // process; the second call must start exactly five later.
        int start = Integer.parseInt(first.get(0).getLabel());
        assertEquals(String.valueOf(start + 5), second.get(0).getLabel());
        StringBuilder halves = new StringBuilder();
        for (NumberedItem item : first) {
            halves.append(item.getHalf() ? 'H' : '-');
        }
        // This matches the first n / 2 items being flagged, with integer division: 5 gives 2, and
        // a call with 2 gives 1.
        assertEquals("HH---", halves.toString());
        assertTrue(second.get(0).getHalf());
        assertEquals(0, NumberedItem.buildItems(0).size());
    }

    @Test
    public void fontTextViewAppliesTheBundledFont() {
        Application app = RuntimeEnvironment.getApplication();
        View row = LayoutInflater.from(app).inflate(R.layout.item_contact, null);
        // assertSame requires the inflated view to hold the very Typeface that loadTypeface
        // returns, so repeated loads of STYLE_13 must yield one instance.
        assertSame(FontTextView.loadTypeface(app, FontTextView.Fonts.STYLE_13),
                ((FontTextView) row.findViewById(R.id.verset_Fr)).getTypeface());
    }
}
