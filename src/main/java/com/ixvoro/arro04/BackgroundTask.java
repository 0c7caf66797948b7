/*
 * doInBackground ignores its parameters and returns FALSE, so any result a caller receives is
 * false.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;

/**
 * A cache-sync task that does no work. Nothing creates or executes one.
 */
final class BackgroundTask extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        return Boolean.FALSE;
    }
}
