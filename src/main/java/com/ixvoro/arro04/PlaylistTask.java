package com.ixvoro.arro04;

import android.os.AsyncTask;

/**
 * The type of Audio74343's playlistTask field. It sits where the other screens keep their cache-
 * sync task, but nothing creates or executes one, so it does no work.
 */
final class PlaylistTask extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        return Boolean.FALSE;
    }
}
