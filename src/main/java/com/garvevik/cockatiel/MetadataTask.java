package com.garvevik.cockatiel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page 7.html beside the stream.
 */
public class MetadataTask extends InfoTask<String> {
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public MetadataTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		try {
			// For example "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
			URLConnection connection = new URL(new URL(uris[0]), "/7.html").openConnection();
			// The server sends the page only to a browser; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
				return parse(page.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return StreamMetadata.empty();
		}
	}

	/**
	 * The body holds current listeners, stream status, peak listeners, max listeners, unique
	 * listeners, bitrate and the song title, comma-separated; the title may hold commas itself.
	 * Any other page gives StreamMetadata.empty().
	 */
	static StreamMetadata parse(String html) {
		Matcher body = BODY.matcher(html);
		String[] values = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
		if (values.length < 7) {
			return StreamMetadata.empty();
		}
		StreamMetadata info = new StreamMetadata();
		try {
			info.currentListeners = Integer.parseInt(values[0]);
			info.status = Integer.parseInt(values[1]);
			info.peakListeners = Integer.parseInt(values[2]);
			info.maxListeners = Integer.parseInt(values[3]);
			info.uniqueListeners = Integer.parseInt(values[4]);
			info.bitrate = Integer.parseInt(values[5]);
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
		info.streamTitle = values[6];
		return info;
	}
}
