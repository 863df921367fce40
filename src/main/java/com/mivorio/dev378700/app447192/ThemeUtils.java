package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Colors and resource ids read from theme attributes. The toolbar theme is read as its own
 * Resources.Theme (the app theme with the toolbar style applied over it).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {

        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * 0 when the theme doesn't set the attribute.
     */
    public static int getAttrResourceId(Context context, int attr) {

        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Resources.Theme getThemeAttributes(Context context, int styleResId) {

        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {

        return getThemeColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The given color when the theme has no secondary text color.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int color) {

        return getThemeColor(theme, android.R.attr.textColorSecondary, color);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {

        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
