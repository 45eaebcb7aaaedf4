/*
 * Fetches the status page of the stream's server in the background and parses it into
 * ShoutcastMetadata. The page URL keeps the stream's scheme, host and port but replaces the path.
 * The read stops at the byte limit or on a cancel, and only the first match of STATUS counts.
 */
package com.renveria.alanwalkernewalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status from its server's /7.html page, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Calls back with ShoutcastMetadata.empty() when the page can't be read or is not in that form.
 */
public class MetadataTask extends TrackInfoTask<String> {

	/**
	 * The six numbers must be plain digits, and the title runs up to the first </body>; e.g.
	 * "<body>3,1,10,100,2,128,Artist - Song</body>" gives the title "Artist - Song".
	 */
	private static final Pattern STATUS = Pattern.compile(
		"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The page is a line of text: more than this is not a status page, but likely the stream itself
	 */
	private static final int MAX_PAGE_BYTES = 8192;

	public MetadataTask(Callback callback) {
		super(callback);
	}

	/**
	 * @param urls The stream's URL: the page is /7.html on the same server
	 */
	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A SHOUTcast server sends its stream instead of the page to a client that is not a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return ShoutcastMetadata.empty();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The limit is checked before each read, so the page can reach 9215 bytes: a size of
			// 8191 plus one full 1024-byte read.
			while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			in.close();
			// A page cut off at the limit lacks its </body>, so it does not match and gives the
			// empty result.
			Matcher matcher = STATUS.matcher(page.toString("UTF-8"));
			if (!matcher.find()) return ShoutcastMetadata.empty();
			// The fields are passed as stream status, current listeners, max listeners, peak
			// listeners, unique listeners, bitrate and title, which is not the page's order.
			return new ShoutcastMetadata(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(1)),
				Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(5)),
				Integer.parseInt(matcher.group(6)), matcher.group(7).trim());
		} catch (IOException | NumberFormatException e) {
			// Unreachable, or a count too large for an int
			return ShoutcastMetadata.empty();
		} finally {
			// Runs on every return, including the early empty ones, so no connection is left open.
			if (connection != null) connection.disconnect();
		}
	}
}
