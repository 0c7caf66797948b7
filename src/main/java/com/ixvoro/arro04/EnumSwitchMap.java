package com.ixvoro.arro04;

/**
 * Switch maps from the ordinals of PlaylistMode, PlaylistStatus, PlayerState
 * and RepeatMode to switch case numbers.
 */
final class EnumSwitchMap {
    /**
     * Case numbers start at 1, so an ordinal with no entry stays 0 and matches no case.
     */
    static final int[] $SwitchMap$com$best$arro04$PlayMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$best$arro04$PlaylistError;
    static final int[] $SwitchMap$com$best$arro04$PlayerState;
    static final int[] $SwitchMap$com$best$arro04$RepeatMode;

    static {
        // Each entry is guarded so that a constant which no longer exists leaves its slot 0
        // instead of failing class initialization.
        try {
            // Example: if SEQUENTIAL has ordinal 0, slot 0 holds 1.
            $SwitchMap$com$best$arro04$PlayMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlayMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Each array is sized from values().length, so every ordinal has a slot.
        $SwitchMap$com$best$arro04$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$best$arro04$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$best$arro04$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
