/*
 * Single-constant enum that the next button passes to Playlist.next.
 */
package com.ixvoro.arro04;

/** Why a playlist moves to its next track: MANUAL is the user's next button. */
enum AdvanceReason {
    MANUAL
}
