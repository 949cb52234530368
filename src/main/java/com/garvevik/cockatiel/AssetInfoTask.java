package com.garvevik.cockatiel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app; the task closes the asset's descriptor when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	public AssetInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
					files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
