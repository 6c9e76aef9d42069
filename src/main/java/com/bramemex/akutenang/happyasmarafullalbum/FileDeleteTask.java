package com.bramemex.akutenang.happyasmarafullalbum;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the outcome on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (null != callback) {
            callback.onComplete(success);
        }
    }
}
