/*
 * Maps each constant of four enums, by ordinal, to a fixed case number starting at 1, so switch
 * statements can branch on stable integers. Slots for constants that are not assigned keep the
 * default 0. Each assignment sits in its own try block that swallows NoSuchFieldError, so a
 * constant missing at run time leaves its slot 0 instead of failing class initialization.
 */
package com.ixvoro.arro04;

/**
 * Switch maps from the ordinals of PlaylistMode, PlaylistStatus, PlayerState
 * and RepeatMode to switch case numbers.
 */
final class EnumSwitchMap {
    /**
     * Each array is sized from values().length, so every ordinal of its enum is a valid index.
     */
    static final int[] playlistModeCases = new int[PlaylistMode.values().length];
    static final int[] playlistStatusCases;
    static final int[] playerStateCases;
    static final int[] repeatModeCases;

    static {
        try {
            playlistModeCases[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistModeCases[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        playlistStatusCases = new int[PlaylistStatus.values().length];
        try {
            playlistStatusCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatusCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatusCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        playerStateCases = new int[PlayerState.values().length];
        try {
            // For example, playerStateCases[PlayerState.Paused.ordinal()] holds 4, whatever
            // Paused's ordinal is.
            playerStateCases[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateCases[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateCases[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateCases[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        repeatModeCases = new int[RepeatMode.values().length];
        try {
            repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
