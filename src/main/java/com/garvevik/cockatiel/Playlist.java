/*
 * Keeps a soundboard's tracks with the selected index and steps through them by repeat mode. A
 * playlist is made by the Builder from resource arrays, by an Expander on a worker thread that the
 * main thread can cancel, or from a PlaylistFile loaded from the app's private files. A
 * PlaylistFile made from a playlist writes it as JSON; load reads it back, and the loading
 * constructor expects every required key that the save writes. The index starts at -1 for no
 * track, and the lookups answer null or false for any index out of range.
 */
package com.garvevik.cockatiel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a soundboard with the selected one, and how playback moves through them.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum CreationType { MANUAL }

	/**
	 * MANUAL is a step asked for by the user; COMPLETED follows the end of a track.
	 */
	public enum Advance { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String title;
	public String description;
	public String genre;
	public String artist;
	public String language;
	public String folder;
	public CreationType creationType;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public final List<AudioItem> items;
	/**
	 * Filled once, in the constructor, with each item's uri and title in item order.
	 */
	public final List<String> fileList = new ArrayList<>();
	public final List<String> titleList = new ArrayList<>();
	public String ownerClass;
	public int trackIndex = -1;
	/**
	 * -1 means no track is selected; setCurrentIndex stores any value unchecked.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// The list passed in is kept itself, not copied.
		this.items = items;
		for (AudioItem item : items) {
			fileList.add(item.uri);
			titleList.add(item.title);
		}
	}

	/**
	 * The playlist a loaded file describes.
	 */
	public Playlist(PlaylistFile file, Context context) throws IOException {
		// The file needs its json, from the saving constructor or a finished load; a PlaylistFile
		// made empty and never loaded has none.
		this(file.json.optString("id", null), readItems(file.json));
		JSONObject json = file.json;
		// org.json drops a key put with a null value, so fields saved as null are absent and come
		// back as the null fallback.
		name = json.optString("name", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		genre = json.optString("genre", null);
		artist = json.optString("artist", null);
		language = json.optString("language", null);
		folder = json.optString("folder", null);
		ownerClass = json.optString("ownerClass", null);
		try {
			// creationType is optional, but a missing shuffleMode, repeatMode or currentIndex, or
			// an enum name that doesn't match, fails the whole load as an IOException.
			creationType = json.has("creationType")
					? CreationType.valueOf(json.getString("creationType")) : null;
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			currentIndex = json.getInt("currentIndex");
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	private static List<AudioItem> readItems(JSONObject json) throws IOException {
		List<AudioItem> items = new ArrayList<>();
		try {
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// Each item needs a kind that names an AudioItem.Kind constant; its other keys are
				// optional and default to null.
				AudioItem item = new AudioItem(AudioItem.Kind.valueOf(o.getString("kind")),
						o.optString("uri", null), o.optString("title", null),
						o.optString("description", null));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return items;
	}

	/**
	 * Whether the screen's playlist file has been saved, so it is loaded rather than built.
	 */
	public static boolean isSaved(Context context) {
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
				.exists();
	}

	/**
	 * Playlists are compared by plain field values, so nothing needs preparing.
	 */
	public static void prepare() {
	}

	/**
	 * The same playlist, whatever its tracks are now: the same id.
	 */
	public boolean isSameAs(Playlist other) {
		// Ids compare null-aware, so two playlists that both lack an id count as the same.
		return other != null && (other == this || ObjectUtils.isEqual(id, other.id));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Only the selected track may be paused, stopped or reset.
	 */
	public boolean isActionable(int index) {
		// While nothing is selected (-1) no index is actionable.
		return isValidIndex(index) && index == currentIndex;
	}

	public void selectPrevious() {
		if (!items.isEmpty()) {
			// Wraps backward: with three tracks, index 0 goes to 2, and so does -1.
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/**
	 * Moves to the track that plays next and returns false when none does. At the end of a track
	 * ONE_TRACK keeps it, ALL_TRACKS wraps past the last one and OFF ends there; a manual step
	 * always wraps.
	 */
	public boolean advance(Advance how) {
		if (items.isEmpty()) {
			return false;
		}
		if (how == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// The index stays as it is; true only if it points at a real track.
			return isValidIndex(currentIndex);
		}
		int next = currentIndex + 1;
		if (next >= items.size()) {
			// With three tracks at index 2, a COMPLETED step returns false and keeps 2 under OFF,
			// but moves to 0 under ALL_TRACKS; a MANUAL step moves to 0 in any mode.
			if (how == Advance.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	private static List<AudioItem> readTracks(String[] files, String[] titles,
			String[] descriptions, String[] types, Expander expander) {
		List<AudioItem> items = new ArrayList<>();
		// titles, descriptions and types must be at least as long as files; the loop stops early
		// once the expander is cancelled, keeping the tracks read so far.
		for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
			items.add(new AudioItem(AudioItem.Kind.of(types[i]), files[i], titles[i],
					descriptions[i]));
		}
		return items;
	}

	public static class Builder {
		public enum Source { RESOURCES }

		public String id;
		public Source source;
		public CreationType creationType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		private List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Without an expander nothing can cancel, so every file is read.
			items = readTracks(files, titles, descriptions, types, null);
			return this;
		}

		public Playlist build() {
			// The playlist keeps the builder's list itself, so a second build shares it unless
			// setTracks runs between.
			Playlist playlist = new Playlist(id, items);
			playlist.creationType = creationType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClass = ownerClass;
			return playlist;
		}
	}

	/**
	 * Rebuilds a playlist from the resource arrays, on the playlist manager's worker thread; the
	 * main thread may cancel it meanwhile.
	 */
	public static class Expander {
		public enum Status { PENDING, RUNNING, CANCELLED, FINISHED }

		/**
		 * Volatile so a cancel from the main thread is seen by the worker's loop in readTracks.
		 */
		public volatile Status status = Status.PENDING;
		public String description;
		public String genre;
		public String artist;
		public String language;
		private final String id;
		private final String title;
		private List<AudioItem> items = new ArrayList<>();

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			status = Status.CANCELLED;
		}

		public boolean isCancelled() {
			return status == Status.CANCELLED;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// After a cancel nothing is read; otherwise each call appends to the tracks already
			// read.
			if (!isCancelled()) {
				status = Status.RUNNING;
				items.addAll(readTracks(files, titles, descriptions, types, this));
			}
			return this;
		}

		public Playlist build() {
			// A cancel at any point, even after every track was read, makes the result null.
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, items);
			playlist.title = title;
			playlist.description = description;
			playlist.genre = genre;
			playlist.artist = artist;
			playlist.language = language;
			status = Status.FINISHED;
			return playlist;
		}
	}

	/**
	 * A playlist as a JSON file in the app's private files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum Status { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		public volatile Status status = Status.PENDING;
		public long savedTimeMillis;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			try {
				// Null fields are put as null and so left out of the JSON, which the loading
				// constructor reads back as null.
				json = new JSONObject()
						.put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description)
						.put("genre", playlist.genre).put("artist", playlist.artist)
						.put("language", playlist.language).put("folder", playlist.folder)
						.put("ownerClass", playlist.ownerClass)
						.put("creationType", playlist.creationType != null
								? playlist.creationType.name() : null)
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("kind", item.kind.name()).put("uri", item.uri)
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album)
							.put("year", item.year));
				}
				json.put("items", array);
			} catch (JSONException e) {
				// Rethrown unchecked, since the constructor declares no exception.
				throw new IllegalStateException(e);
			}
		}

		public boolean isCancelled() {
			return status == Status.CANCELLED;
		}

		public void save(Context context, String filename) throws IOException {
			status = Status.RUNNING;
			savedTimeMillis = System.currentTimeMillis();
			// MODE_PRIVATE replaces any earlier file with the same name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The time is put into this same json, so it stays there in memory after the save
				// too.
				out.write(json.put("savedTimeMillis", savedTimeMillis).toString()
						.getBytes(StandardCharsets.UTF_8));
				status = Status.FINISHED;
			} catch (JSONException | IOException e) {
				status = Status.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that can't be
		 * read; a cancel leaves the status CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel before the start leaves status CANCELLED and json untouched.
			if (isCancelled()) {
				return;
			}
			status = Status.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked after each chunk of up to 8192 bytes.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				// A cancel mid-read drops the bytes read and keeps the earlier json.
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedTimeMillis is rejected as an IOException.
				savedTimeMillis = json.getLong("savedTimeMillis");
				status = Status.FINISHED;
			} catch (JSONException | IOException e) {
				// A failure after a cancel keeps status CANCELLED, though the exception still
				// reaches the caller.
				if (!isCancelled()) {
					status = Status.FAILED;
				}
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}
	}
}
