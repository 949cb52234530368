package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: finished under the download-cache issue.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
