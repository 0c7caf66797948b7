/*
 * Holds lookup tables, built once when the class is first used, that turn the ordinals of
 * PlaylistMode, PlaylistStatus, PlayerState and RepeatMode constants into case numbers counting up
 * from 1. Each array is sized to its enum's constant count, so a constant not listed maps to 0.
 */
package com.ixvoro.arro04;

final class PlayerSwitchMaps {
    static final int[] playlistModeCases = new int[PlaylistMode.values().length];
    static final int[] playlistStatusCases;
    static final int[] playerStateCases;
    static final int[] repeatModeCases;

    static {
        try {
            // Each assignment is wrapped separately. A NoSuchFieldError, raised when a named
            // constant is absent from the enum at run time, leaves that slot at 0 while the other
            // entries are still filled.
            playlistModeCases[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playlistModeCases[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        playlistStatusCases = new int[PlaylistStatus.values().length];

        try {
            playlistStatusCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playlistStatusCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playlistStatusCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }

        playerStateCases = new int[PlayerState.values().length];

        try {
            // For example, Preparing gets 1 and Paused gets 4, wherever they sit in PlayerState's
            // declaration order.
            playerStateCases[PlayerState.Preparing.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playerStateCases[PlayerState.Stopped.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playerStateCases[PlayerState.Playing.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }

        try {
            playerStateCases[PlayerState.Paused.ordinal()] = 4;
        } catch(NoSuchFieldError ex) {
        }

        repeatModeCases = new int[RepeatMode.values().length];

        try {
            repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }
    }
}
