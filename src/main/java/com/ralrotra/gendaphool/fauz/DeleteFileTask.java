package com.ralrotra.gendaphool.fauz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread, then tells its callback,
 * on the main thread, whether the file went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteFileCallback {
        void onFinished(boolean success);
    }

    private final DeleteFileCallback callback;

    /**
     * The callback runs on the main thread once the delete has been tried.
     */
    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or a non-empty directory gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
