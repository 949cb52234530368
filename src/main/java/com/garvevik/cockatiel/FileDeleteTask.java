package com.garvevik.cockatiel;

import android.os.AsyncTask;

// PLACEHOLDER: finished under the download-cache issue.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
