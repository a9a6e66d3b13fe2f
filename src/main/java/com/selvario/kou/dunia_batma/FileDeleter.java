/*
 * Runs one File.delete on the background thread and passes the outcome to an optional callback on
 * the main thread.
 */
package com.selvario.kou.dunia_batma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports once whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path is used; a file that was already absent counts as success, because
        // delete fails but exists is false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
