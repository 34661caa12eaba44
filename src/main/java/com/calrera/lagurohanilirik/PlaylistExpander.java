package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a Playlist from the four parallel string arrays of a podcast (files, titles, descriptions,
 * track types). A screen builds with {@link #PlaylistExpander(Context)}: the playlist's id is its
 * folder, and without tracks it is the template a PlaylistManager expands. A manager builds with
 * {@link #PlaylistExpander(String, String)} on its worker thread: each web playlist entry is
 * fetched and its files become remote items, and the template's folder, trigger and episode
 * activity are carried over. A manager may cancel from another thread; build then returns null.
 */
public class PlaylistExpander {

	/** The playlists the screens built, by id. */
	private static final Map<String, Playlist> templates = new ConcurrentHashMap<String, Playlist>();

	private volatile CancelState state = CancelState.PENDING;
	private volatile HttpURLConnection connection;
	private final boolean template;
	private String id;
	private final String title;
	private String folder = "";
	private String description = "";
	private String link = "";
	private String author = "";
	private String imageUrl = "";
	private String category = "";
	private String episodeActivity = "";
	private PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayMode playMode = PlayMode.STREAM;
	private int currentIndex = -1;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] types;

	/** Screen side; the title is the screen's. */
	public PlaylistExpander(Context context) {
		template = true;
		title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
	}

	/** Manager side: id and title of the template being expanded. */
	public PlaylistExpander(String id, String title) {
		template = false;
		this.id = id;
		this.title = title;
	}

	/** Asset folder of the tracks. */
	public PlaylistExpander setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		return withTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/** Items placed before those of the arrays. */
	public PlaylistExpander withTracks(List<AudioItem> items) {
		tracks.addAll(items);
		return this;
	}

	public PlaylistExpander setTrigger(PlaylistTrigger trigger) {
		this.trigger = trigger;
		return this;
	}

	public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistExpander withPlayMode(PlayMode playMode) {
		this.playMode = playMode;
		return this;
	}

	public PlaylistExpander withCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	/** Class name of the screen that shows one item. */
	public PlaylistExpander setEpisodeActivity(String episodeActivity) {
		this.episodeActivity = episodeActivity;
		return this;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		this.link = link;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistExpander withImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public PlaylistExpander withCategory(String category) {
		this.category = category;
		return this;
	}

	/**
	 * Makes the playlist: null when cancelled or when a web playlist cannot be fetched.
	 */
	public Playlist build() {
		if (state == CancelState.PENDING) {
			state = CancelState.RUNNING;
		}
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		try {
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				TrackType type = TrackType.valueOf(types[i]);
				if (type == TrackType.PLAYLIST && files[i].length() > 0) {
					addWebPlaylist(items, files[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!isCancelled()) {
				state = CancelState.FAILED;
			}
			return null;
		}
		if (isCancelled()) {
			return null;
		}
		if (template) {
			id = folder;
		} else if (templates.containsKey(id)) {
			Playlist templatePlaylist = templates.get(id);
			folder = templatePlaylist.getFolder();
			trigger = templatePlaylist.getTrigger();
			episodeActivity = templatePlaylist.getEpisodeActivity();
		}
		Playlist playlist = new Playlist(id, title, items);
		playlist.setHeader(folder, description, link, author, imageUrl, category, episodeActivity, trigger);
		playlist.setPlayMode(playMode);
		playlist.setRepeatMode(repeatMode);
		playlist.setShuffleMode(shuffleMode);
		playlist.setCurrentIndex(currentIndex);
		if (template) {
			templates.put(id, playlist);
		}
		if (state == CancelState.RUNNING) {
			state = CancelState.DONE;
		}
		return playlist;
	}

	/**
	 * Adds the files of the M3U at url as remote items, resolved against url, titled by their
	 * #EXTINF line or else by their file name.
	 */
	private void addWebPlaylist(List<AudioItem> items, String url, String description) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String title = null;
			for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					title = line.substring(line.indexOf(',') + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = new URL(connection.getURL(), line).toString();
					items.add(new AudioItem(uri, title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
							description, TrackType.REMOTE));
					title = null;
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			connection.disconnect();
		}
	}

	/** Stops a build in progress, also a fetch that waits on the network. */
	public void cancel() {
		state = CancelState.CANCELLED;
		HttpURLConnection pending = connection;
		if (pending != null) {
			pending.disconnect();
		}
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean isPending() {
		return state == CancelState.PENDING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}
}
