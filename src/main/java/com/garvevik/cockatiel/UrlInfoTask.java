package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the track-info issue.
public class UrlInfoTask extends InfoTask<String> {
	public UrlInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		return StreamMetadata.empty();
	}
}
