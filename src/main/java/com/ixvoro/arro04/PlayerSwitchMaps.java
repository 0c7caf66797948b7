package com.ixvoro.arro04;

/**
 * Maps each enum constant's ordinal to a fixed case number starting at 1, so switches keep working
 * if constants are reordered or added.
 */
final class PlayerSwitchMaps {
    /**
     * Sized by values().length. An ordinal with no entry stays 0, which matches no case.
     */
    static final int[] $SwitchMap$com$best$arro04$PlaybackOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$best$arro04$PlaylistError;
    static final int[] $SwitchMap$com$best$arro04$PlayerState;
    static final int[] $SwitchMap$com$best$arro04$RepeatMode;

    static {
        try {
            // NoSuchFieldError is swallowed so that a constant removed from its enum leaves its
            // slot at 0 instead of failing class initialisation.
            $SwitchMap$com$best$arro04$PlaybackOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlaybackOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        // Each array is allocated right before its own entries are filled.
        $SwitchMap$com$best$arro04$PlaylistError = new int[PlaylistStatus.values().length];

        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }

        $SwitchMap$com$best$arro04$PlayerState = new int[PlayerState.values().length];

        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch(NoSuchFieldError ex) {
        }

        $SwitchMap$com$best$arro04$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$com$best$arro04$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError ex) {
        }
    }
}
