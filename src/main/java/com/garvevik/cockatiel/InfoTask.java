package com.garvevik.cockatiel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup in the background. Its result reaches the callback on the main thread,
 * unless the task was cancelled first.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
	final MetadataCallback callback;

	InfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		callback.run(result);
	}

	/**
	 * The title and bitrate tags of the retriever's file, the bitrate in kbps as the screen shows
	 * it; StreamMetadata.empty() when the file has neither.
	 */
	static StreamMetadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && bitrate == null) {
			return StreamMetadata.empty();
		}
		StreamMetadata info = new StreamMetadata();
		if (title != null) {
			info.streamTitle = title;
		}
		if (bitrate != null) {
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return info;
	}
}
