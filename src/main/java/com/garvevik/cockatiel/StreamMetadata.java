package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the track-info issue.
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
