/*
 * A single-value enum, so there is no other expansion mode to choose.
 */
package com.ixvoro.arro04;

/** When a playlist is expanded: automatically whenever it is missing or stale. */
enum ExpandMode {
    AUTOMATIC
}
