package com.garvevik.cockatiel;

import android.content.res.AssetFileDescriptor;

// PLACEHOLDER: finished under the track-info issue.
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	public AssetInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
		return StreamMetadata.empty();
	}
}
