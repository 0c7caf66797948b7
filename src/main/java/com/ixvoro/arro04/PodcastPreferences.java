/*
 * Answers the player-type question with a fixed value; the context argument is never read.
 */
package com.ixvoro.arro04;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app keeps no player preference; every track plays through the stream player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
