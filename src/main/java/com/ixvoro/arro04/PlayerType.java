/*
 * Single-constant enum, so STREAM is the only value and has ordinal 0.
 */
package com.ixvoro.arro04;

/** Kind of player used for live tracks; the PLAYER_TYPE extra 0 is STREAM. */
enum PlayerType {
    STREAM
}
