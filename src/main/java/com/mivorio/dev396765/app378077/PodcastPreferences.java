package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /**
     * The preferred player type, STREAM while none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
