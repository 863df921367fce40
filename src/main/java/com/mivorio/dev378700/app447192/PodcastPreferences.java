package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
