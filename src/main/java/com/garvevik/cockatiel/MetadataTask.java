package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the track-info issue.
public class MetadataTask extends InfoTask<String> {
	public MetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		return StreamMetadata.empty();
	}
}
