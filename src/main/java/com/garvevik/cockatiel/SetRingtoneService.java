package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: finished under the ringtone issue.
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
