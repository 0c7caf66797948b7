/*
 * Lifecycle states of a background task, from pending to a final outcome.
 */
package com.ixvoro.arro04;

/** State of a background task (playlist storage, playlist expansion). */
enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
