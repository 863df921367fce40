package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad, so the ad layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
