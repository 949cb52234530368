package com.garvevik.cockatiel;

import android.os.AsyncTask;

// PLACEHOLDER: finished under the track-info issue.
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
	final MetadataCallback callback;

	InfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		callback.run(result);
	}
}
