/*
 * Resolves theme attributes of a context into resource ids and colours. The colour getters share
 * one private reader that takes a fallback, which each public method either fixes or passes
 * through.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the theme.
 */
public final class ThemeUtils {

    /**
     * The resource (such as a style) that the theme attribute attr points at, or 0 when the theme
     * sets none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because resolveRefs is true, references are followed, so an attribute that points at
        // another attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the style themeId laid over its theme.
     */
    public static Context getThemedContext(Context context, int themeId) {
        // Each call builds a new wrapper and leaves the base context's own theme unchanged.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryTextColor(Context context) {
        // Falls back to black when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour that the theme attribute attr holds, or 0 (transparent) when the theme sets none.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * A colour attribute of the theme; for a colour state list, its default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        // obtainStyledAttributes reads from the context's theme. The array must be recycled after
        // use, which happens before the colour is returned.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
