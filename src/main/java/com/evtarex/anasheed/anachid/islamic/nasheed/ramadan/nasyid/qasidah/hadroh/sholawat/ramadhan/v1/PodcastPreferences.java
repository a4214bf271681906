/*
 * Reads the player type for the playlist screens from the app's default shared preferences.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings the playlist screens read.
 */
public final class PodcastPreferences {

    /**
     * The player type kept in the default preferences under PLAYER_TYPE; STREAM while none is kept.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the kept string names no PlayerType
        // constant, so stored values must match the constant names exactly.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
