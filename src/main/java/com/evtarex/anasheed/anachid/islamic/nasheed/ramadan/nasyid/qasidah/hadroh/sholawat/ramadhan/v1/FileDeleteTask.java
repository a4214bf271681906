/*
 * Deletes the file named by the first execute argument in the background and passes File.delete's
 * result to the callback on the main thread.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // Only the first path is used; delete gives false when the file is missing or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
