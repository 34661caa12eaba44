package com.calrera.lagurohanilirik;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast-style status page "7.html" of a live stream's server (scheme, host and
 * port of the stream's URL) and hands its figures to the listener. The page body is
 * "current,status,peak,max,unique,bitrate,song title", possibly wrapped in HTML tags; the song
 * title may contain commas.
 */
public class StreamInfoTask extends TrackLoadTask<String> {

	private final StreamInfoListener listener;

	public StreamInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		ListenerStats stats = null;
		try {
			URL url = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
					url.getPort(), "/7.html").openConnection();
			// SHOUTcast servers send the page, not the stream, only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder page = new StringBuilder();
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						page.append(line);
					}
					String[] f = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
					if (f.length == 7) {
						stats = new ListenerStats(f[6], Integer.parseInt(f[1].trim()),
								Integer.parseInt(f[0].trim()), Integer.parseInt(f[4].trim()),
								Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
								Integer.parseInt(f[5].trim()));
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (!isCancelled()) {
			if (stats != null) {
				listener.onStreamInfo(stats);
			}
			else {
				listener.onStreamInfoFailed();
			}
		}
		return null;
	}
}
