/*
 * A TextView that swaps its typeface for one loaded from the app's font asset. It picks a style
 * number from the robotoTypeface XML attribute, with STYLE_13 as the default, or later from
 * setRobotoTypeface. Each constructor applies the font unless the view is in edit mode.
 * loadTypeface keeps the loaded Typeface in a static field shared by all views, so later calls
 * reuse it instead of reading the asset again.
 */
package app.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontTextView extends AppCompatTextView {

    /**
     * Static holder for the shared Typeface cache and for the style numbers 0 to 15 that the XML
     * attribute and setRobotoTypeface take.
     */
    public static class Fonts {

        private static Typeface droidKufiFont;

        private static Typeface style10Typeface;
        private static Typeface style11Typeface;
        private static Typeface style12Typeface;
        private static Typeface style14Typeface;
        private static Typeface style15Typeface;
        private static Typeface style0Typeface;
        private static Typeface style1Typeface;
        private static Typeface style2Typeface;
        private static Typeface style3Typeface;
        private static Typeface style4Typeface;
        private static Typeface style5Typeface;
        private static Typeface style6Typeface;
        private static Typeface style7Typeface;
        private static Typeface style8Typeface;
        private static Typeface style9Typeface;

        public static final int STYLE_0 = 0;
        public static final int STYLE_1 = 1;
        public static final int STYLE_2 = 2;
        public static final int STYLE_3 = 3;
        public static final int STYLE_4 = 4;
        public static final int STYLE_5 = 5;
        public static final int STYLE_6 = 6;
        public static final int STYLE_7 = 7;
        public static final int STYLE_8 = 8;
        public static final int STYLE_9 = 9;
        public static final int STYLE_10 = 10;
        public static final int STYLE_11 = 11;
        public static final int STYLE_12 = 12;
        public static final int STYLE_13 = 13;
        public static final int STYLE_14 = 14;
        public static final int STYLE_15 = 15;

    }

    public FontTextView(Context context) {
        super(context);
        // In edit mode, as in the layout editor preview, the font is not applied and the default
        // typeface stays.
        if (isInEditMode()) {
            return;
        }
        // No attributes exist on this path, so applyAttributes falls back to STYLE_13.
        applyAttributes(null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        applyAttributes(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        applyAttributes(attrs);
    }

    private Typeface typefaceForStyle(int style) {
        return loadTypeface(getContext(), style);
    }

    // Every style currently resolves to the same bundled font
    public static Typeface loadTypeface(Context context, int style) {
        // The asset is loaded only when the cache is empty. Every later call, from any view,
        // returns the cached object.
        if (Fonts.droidKufiFont == null) {
            Fonts.droidKufiFont = Typeface.createFromAsset(context.getAssets(), "fonts/DROIDKUFI-BOLD.TTF");
        }
        return Fonts.droidKufiFont;
    }

    /**
     * Reads robotoTypeface from the view's attributes and keeps STYLE_13 when the attribute is
     * absent or attrs is null. The TypedArray is recycled once the value is read, as the platform
     * requires.
     */
    private void applyAttributes(AttributeSet attrs) {
        int typefaceValue = Fonts.STYLE_13;

        int tf;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, app.R.styleable.RobotoTextView);
            tf = typedArray.getInt(app.R.styleable.RobotoTextView_robotoTypeface, typefaceValue);
            typefaceValue = tf;
            typedArray.recycle();
        }
        setTypeface(typefaceForStyle(typefaceValue));
    }

    /**
     * Changes the font after inflation, through the same loader the XML path uses.
     */
    public void setRobotoTypeface(int style) {
        setTypeface(typefaceForStyle(style));
    }
}
