package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: finished under the download-cache issue.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
