package com.garvevik.cockatiel;

/**
 * Receives a track-info lookup's result on the main thread.
 */
public interface MetadataCallback {
	void run(StreamMetadata info);
}
