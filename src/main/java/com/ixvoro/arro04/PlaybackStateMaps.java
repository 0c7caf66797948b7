package com.ixvoro.arro04;

// Ordinal lookup tables for switches over the playback enums.
final class PlaybackStateMaps {
    /**
     * Each table is sized from values(), so every ordinal is a valid index. It maps an ordinal to
     * a case number starting at 1, and unlisted constants stay 0.
     */
    static final int[] $SwitchMap$com$best$arro04$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$best$arro04$PlaylistError;
    static final int[] $SwitchMap$com$best$arro04$PlayerState;
    static final int[] $SwitchMap$com$best$arro04$RepeatMode;

    static {
        // NoSuchFieldError is swallowed so that a constant missing at run time leaves its slot at
        // 0 instead of failing class initialisation.
        try {
            $SwitchMap$com$best$arro04$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$best$arro04$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$best$arro04$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$best$arro04$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
