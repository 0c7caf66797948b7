/*
 * Builds lookup tables from each playback enum's ordinal to a case number starting at 1, for use
 * in switch statements; constants not listed keep 0. Each assignment has its own try, so if a
 * constant is missing from the enum at run time, the NoSuchFieldError leaves only that slot at 0
 * and the remaining slots are still filled.
 */
package com.ixvoro.arro04;

// Ordinal lookup tables for switches over the playback enums.
final class PlaybackStateMaps {
    /**
     * Sized by values().length so every ordinal has a slot; SEQUENTIAL maps to 1 and SHUFFLE to 2.
     */
    static final int[] playlistModeCases = new int[PlaylistMode.values().length];
    static final int[] playlistStatusCases;
    static final int[] playerStateCases;
    static final int[] repeatModeCases;

    static {
        try {
            playlistModeCases[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistModeCases[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        playlistStatusCases = new int[PlaylistStatus.values().length];
        try {
            playlistStatusCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Preparing, Stopped, Playing and Paused map to 1 through 4, so for example the slot at
        // Paused.ordinal() holds 4.
        playerStateCases = new int[PlayerState.values().length];
        try {
            playerStateCases[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        repeatModeCases = new int[RepeatMode.values().length];
        try {
            repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
