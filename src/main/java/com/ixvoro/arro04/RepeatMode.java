/*
 * Constant names must stay fixed, because stored values are read back by name.
 */
package com.ixvoro.arro04;

/** Repeat setting of a playlist, in the order the repeat button cycles through. Stored by name(). */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
