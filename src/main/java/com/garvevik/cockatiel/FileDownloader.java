package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: finished under the download-cache issue.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
