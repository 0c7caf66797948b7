/*
 * Renaming a constant breaks values already saved under its old name.
 */
package com.ixvoro.arro04;

/** Play order of a playlist. Stored in the preferences by name() ("PLAYLIST_MODE"). */
enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
