/*
 * Runs the delete on the AsyncTask background thread and hands the result to onPostExecute on the
 * main thread.
 */
package com.renlavel.pd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when the file is missing or
        // cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback must not be null, since it is called unchecked.
        this.callback.onDeleted(success);
    }
}
