/*
 * Static helpers that each read one attribute from a context's theme through a one-slot
 * TypedArray, recycling it in a finally so neither a return nor an exception skips the recycle;
 * getThemedContext wraps a context so later lookups see an overlay's values.
 */
package com.selvario.kou.dunia_batma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to (for example a theme overlay), or 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        // The array is built for attr alone, so index 0 is that attribute.
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context seen through the given theme (for example the toolbar's overlay). */
    public static Context getThemedContext(Context context, int themeRes) {
        // Lookups through the wrapper see themeRes layered over the context's own theme, e.g.
        // resolveResourceId for an overlay, then getTextColor on the returned context.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's textColorPrimary; black when the theme has none. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's textColorSecondary, or the fallback when the theme has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute (for example colorPrimary); 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Every colour getter ends here; for a colour-state-list attribute TypedArray.getColor returns
     * that list's default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
