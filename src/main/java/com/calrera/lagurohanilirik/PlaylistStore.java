package com.calrera.lagurohanilirik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a Playlist to, and loads it from, a JSON file in the app's private storage. A manager may
 * set {@link #state} to CANCELLED from another thread; a load then stops reading and keeps nothing.
 */
public class PlaylistStore {

	volatile CancelState state = CancelState.PENDING;
	/** Save time of the playlist, in ms. */
	long timestamp;
	private Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file. A file that is not a saved playlist leaves the store FAILED without an
	 * exception; a missing one throws FileNotFoundException.
	 */
	void load(Context context, String fileName) throws FileNotFoundException, IOException {
		if (state == CancelState.PENDING) {
			state = CancelState.RUNNING;
		}
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
		try {
			for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
				text.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		if (isCancelled()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(text.toString());
			JSONArray tracks = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				items.add(new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
						TrackType.valueOf(t.getString("trackType")), t.getString("artist"), t.getString("album"),
						t.getString("year"), t.getString("date"), t.getInt("duration")));
			}
			Playlist loaded = new Playlist(json.getString("id"), json.getString("title"), items);
			loaded.setHeader(json.getString("folder"), json.getString("description"), json.getString("link"),
					json.getString("author"), json.getString("imageUrl"), json.getString("category"),
					json.getString("episodeActivity"), PlaylistTrigger.valueOf(json.getString("trigger")));
			loaded.setPlayMode(PlayMode.valueOf(json.getString("playMode")));
			loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			loaded.setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")));
			timestamp = json.getLong("timestamp");
			playlist = loaded;
		} catch (JSONException e) {
			state = CancelState.FAILED;
			return;
		}
		if (state == CancelState.RUNNING) {
			state = CancelState.DONE;
		}
	}

	/** The playlist read by load. */
	Playlist readPlaylist(Context context) {
		return playlist;
	}

	/** Writes the playlist with the current time as its timestamp. */
	void save(Context context, String fileName) throws IOException {
		state = CancelState.RUNNING;
		timestamp = System.currentTimeMillis();
		String text;
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("trackType", item.getTrackType().name())
						.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear())
						.put("date", item.getDate()).put("duration", item.getDuration()));
			}
			text = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
					.put("title", playlist.getTitle()).put("folder", playlist.getFolder())
					.put("description", playlist.getDescription()).put("link", playlist.getLink())
					.put("author", playlist.getAuthor()).put("imageUrl", playlist.getImageUrl())
					.put("category", playlist.getCategory()).put("episodeActivity", playlist.getEpisodeActivity())
					.put("trigger", playlist.getTrigger().name()).put("playMode", playlist.getPlayMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("shuffleMode", playlist.getShuffleMode().name()).put("items", items).toString();
		} catch (JSONException e) {
			state = CancelState.FAILED;
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		state = CancelState.DONE;
	}

	boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	boolean isPending() {
		return state == CancelState.PENDING;
	}

	boolean isRunning() {
		return state == CancelState.RUNNING;
	}

	/** True when the last load found a file that is not a saved playlist. */
	boolean hasFailed() {
		return state == CancelState.FAILED;
	}
}
