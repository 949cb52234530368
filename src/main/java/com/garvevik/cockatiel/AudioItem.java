/*
 * Describes one playlist track: its kind, URI, title and description are fixed, while artist,
 * album and year can be filled in later. It is parcelled to pass it between components. Two tracks
 * can be compared field by field with equals, or by normalized URI with isSameItem.
 */
package com.garvevik.cockatiel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum Kind {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a track type of the resource arrays ("asset", "remote", "live"); anything else is
		 * a remote file.
		 */
		static Kind of(String type) {
			// Matches on the enum name ignoring case, so "Live" gives LIVE; a null or unknown type
			// falls through to REMOTE.
			for (Kind kind : values()) {
				if (kind.name().equalsIgnoreCase(type)) {
					return kind;
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Kind.ASSET, "", "", "");

	public final Kind kind;
	public final String uri;
	public final String title;
	public final String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(Kind kind, String uri, String title, String description) {
		this.kind = kind;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	public boolean isStream() {
		return kind != Kind.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return kind == Kind.REMOTE;
	}

	/**
	 * The form URIs are compared in: trimmed, without a trailing slash.
	 */
	public static String normalize(String uri) {
		// Example: " x/a// " is trimmed to "x/a//", and then both trailing slashes are stripped,
		// giving "x/a".
		String out = uri.trim();
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null item or a null URI never matches; URIs are compared ignoring case, after
		// normalize.
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// The tag fields count toward equality while hashCode uses only uri, so equal items still
		// hash equally.
		return kind == other.kind && ObjectUtils.isEqual(uri, other.uri)
				&& ObjectUtils.isEqual(title, other.title)
				&& ObjectUtils.isEqual(description, other.description)
				&& ObjectUtils.isEqual(artist, other.artist)
				&& ObjectUtils.isEqual(album, other.album)
				&& ObjectUtils.isEqual(year, other.year);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of writes must match the reads in createFromParcel; the kind is written as its
		// name and read back with valueOf.
		out.writeString(kind.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates constructor arguments from left to right, so the four reads come back
			// as kind, uri, title, description.
			AudioItem item = new AudioItem(Kind.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
