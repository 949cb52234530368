package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: finished under the download-cache issue.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
