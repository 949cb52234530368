package com.garvevik.cockatiel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URI.
 */
public class UrlInfoTask extends InfoTask<String> {
	public UrlInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the form with headers reads a remote URI.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
