/*
 * Ranks share targets: each sort recomputes every ActivityRecord's weight from the history list,
 * then orders the list in place using ActivityRecord's own comparison.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;

import java.util.Collections;
import java.util.List;

/** Gives each activity the summed weight of its past choices and puts the heaviest first. */
final class DefaultSortImpl implements SortListener {

    DefaultSortImpl(ActivityChooserModel model, byte unused) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sort(List activities, List historicalRecords) {
        for (Object activity : activities) {
            ActivityRecord record = (ActivityRecord) activity;
            // The weight is reset first, so sorting the same list twice does not double it.
            record.weight = 0;
            ComponentName name = new ComponentName(record.resolveInfo.activityInfo.packageName,
                    record.resolveInfo.activityInfo.name);
            for (Object historical : historicalRecords) {
                HistoricalRecord choice = (HistoricalRecord) historical;
                // Matches on package and class name; two past choices weighted 1 and 0.5 give a
                // weight of 1.5.
                if (name.equals(choice.activity)) {
                    record.weight += choice.weight;
                }
            }
        }
        Collections.sort(activities);
    }
}
