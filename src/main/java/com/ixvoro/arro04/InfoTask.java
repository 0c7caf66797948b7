/*
 * Cancellation handle for track-info tasks; AsyncTask.cancel satisfies it directly.
 */
package com.ixvoro.arro04;

/** A running track-info task; screens keep one so they can cancel it. */
public interface InfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
