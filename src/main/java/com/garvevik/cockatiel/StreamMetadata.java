package com.garvevik.cockatiel;

/**
 * What a track-info lookup read: a stream server's status values and the title playing, or the
 * bitrate and title tag of a file. empty() is the one instance for nothing read.
 */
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
