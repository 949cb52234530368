package com.garvevik.cockatiel;

public interface MetadataCallback {
	void run(StreamMetadata info);
}
