/*
 * Immutable entry in the choice history: which component was picked, when, and how much that pick
 * counts when weights are summed.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;

/** One past choice of a share target. */
final class HistoricalRecord {

    final ComponentName activity;
    final long time;
    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
