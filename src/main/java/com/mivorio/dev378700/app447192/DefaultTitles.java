/*
 * Looks up the string resource id of the app's label and turns a string resource id into text.
 */
package com.mivorio.dev378700.app447192;

import android.content.Context;

/**
 * The default title is the app's name.
 */
public final class DefaultTitles {

    private DefaultTitles() {
    }

    public static int getDefaultTitleId(Context context) {

        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {

        return context.getString(titleId);
    }
}
