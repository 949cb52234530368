package com.garvevik.cockatiel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies its sound into
 * the shared folder for that type, registers the copy with MediaStore.Audio and makes it the
 * default, then answers with the local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(
				"com.garvevik.cockatiel.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra(
				"com.garvevik.cockatiel.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.garvevik.cockatiel.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				directory = Environment.DIRECTORY_ALARMS;
				break;
			}
			default: {
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			}
		}
		String action = "com.garvevik.cockatiel.SetRingtoneService.RINGTONE_SET";
		try {
			// Assets live under the playlist's folder, as the screen opens them; anything else is
			// the file or URL the item names.
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && !"".equals(folder)
						? folder + "/" + item.uri : item.uri);
			} else {
				in = new URL(item.uri).openStream();
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(dir, name);
			try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)
							.toLowerCase(Locale.US)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
					type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
					type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					values);
			// A failed insert gives null, which as the default would silence that sound.
			if (uri == null) {
				throw new IOException("MediaStore refused " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			action = "com.garvevik.cockatiel.SetRingtoneService.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
