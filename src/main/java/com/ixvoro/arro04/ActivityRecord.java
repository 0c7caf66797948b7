/*
 * A share target plus a mutable weight, sortable into ranking order.
 */
package com.ixvoro.arro04;

import android.content.pm.ResolveInfo;

/** One activity that can take the share intent, with the weight its history gives it. */
final class ActivityRecord implements Comparable<ActivityRecord> {

    final ResolveInfo resolveInfo;
    float weight;

    ActivityRecord(ActivityChooserModel model, ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    /** Highest weight first. */
    @Override
    public int compareTo(ActivityRecord other) {
        // The arguments are swapped from the usual order, which makes the sort descending.
        // Float.compare treats NaN as larger than any number, so a record with a NaN weight sorts
        // first.
        return Float.compare(other.weight, weight);
    }
}
