/*
 * Renaming a constant changes the names already broadcast and stored.
 */
package com.ixvoro.arro04;

/** State of the audio player. Broadcast and stored by name(), so the mixed case stays. */
enum PlayerState {
    Preparing,
    Stopped,
    Playing,
    Paused
}
