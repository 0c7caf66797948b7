/*
 * Runs File.delete on the first path on a background thread, then calls the given completion.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cache file off the main thread, then runs its completion on the main thread, where
 * the cache map is also touched.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Runnable onDone;

    DeleteTask(Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs whether or not the delete succeeded, so the completion has to check for itself.
        onDone.run();
    }
}
