package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.content.res.TypedArray;

/** Reads colours and style ids from the current theme and from theme overlays. */
public final class ThemeUtils {
    /** Icon and text colour used when a theme names none. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to (e.g. a style), 0 if it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour value of a theme attribute, 0 if it is unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary and secondary text colours of a theme (overlay): {primary, secondary}; a
     * secondary the theme does not set is 0.
     */
    public static int[] obtainThemeColors(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[] {a.getColor(0, DEFAULT_COLOR), a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryColor(int[] colors) {
        return colors[0];
    }

    /** The secondary colour, or the fallback when the theme sets none. */
    public static int getSecondaryColor(int[] colors, int fallback) {
        return colors[1] != 0 ? colors[1] : fallback;
    }
}
