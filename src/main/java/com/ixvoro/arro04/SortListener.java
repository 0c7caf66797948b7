/*
 * One-method callback; implementations reorder the first list using the second.
 */
package com.ixvoro.arro04;

import java.util.List;

/** Orders the activities (ActivityRecord) by the history (HistoricalRecord). */
interface SortListener {

    void sort(List activities, List historicalRecords);
}
