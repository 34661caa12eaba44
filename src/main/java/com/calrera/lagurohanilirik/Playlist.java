package com.calrera.lagurohanilirik;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (-1 for no current track), the playlist's header data
 * and its play modes. Built by PlaylistExpander, handed between components in-process.
 */
public class Playlist {

	private final String id;
	private final String title;
	private final List<AudioItem> items;
	private String folder = "";
	private String description = "";
	private String link = "";
	private String author = "";
	private String imageUrl = "";
	private String category = "";
	private String episodeActivity = "";
	private PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
	private PlayMode playMode = PlayMode.STREAM;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;
	private List<Integer> playHistory = new ArrayList<Integer>();
	private int currentIndex = -1;

	public Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * True when the track types name a web playlist with a file to fetch: such a playlist is
	 * loaded and expanded by a PlaylistManager instead of being built from the arrays directly.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.PLAYLIST.name().equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares its playlist with the service's; there is nothing to prepare.
	 */
	public static void prepareComparison() {
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCategory() {
		return category;
	}

	/** Asset folder of the tracks, e.g. "Podcast12945/podcast_playlist_478088_495624_12945". */
	public String getFolder() {
		return folder;
	}

	public String getEpisodeActivity() {
		return episodeActivity;
	}

	public PlaylistTrigger getTrigger() {
		return trigger;
	}

	public List<AudioItem> getTracks() {
		return items;
	}

	void setHeader(String folder, String description, String link, String author, String imageUrl,
			String category, String episodeActivity, PlaylistTrigger trigger) {
		this.folder = folder;
		this.description = description;
		this.link = link;
		this.author = author;
		this.imageUrl = imageUrl;
		this.category = category;
		this.episodeActivity = episodeActivity;
		this.trigger = trigger;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this URI, or -1. */
	public int indexOfUrl(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when other is this very object. */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/** True when other is the same logical playlist, i.e. has the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	void setPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/** Indices of the tracks played so far, oldest first. */
	public List<Integer> getPlayHistory() {
		return playHistory;
	}

	public void setPlayHistory(List<Integer> playHistory) {
		this.playHistory = new ArrayList<Integer>(playHistory);
	}

	/**
	 * Moves the cursor to the next track and returns its index. At the end of the list the cursor
	 * wraps to the first track when all tracks repeat; otherwise it stays and -1 is returned. A
	 * track that ends by itself is played again when one track repeats.
	 */
	public int moveToNext(AdvanceTrigger trigger) {
		int next = currentIndex + 1;
		if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			next = currentIndex;
		} else if (next >= items.size()) {
			next = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? 0 : -1;
		}
		if (next >= 0) {
			currentIndex = next;
		}
		return next;
	}

	/**
	 * Moves the cursor to the previous track and returns its index. Before the first track it
	 * wraps to the last when all tracks repeat; otherwise it stays and -1 is returned.
	 */
	public int moveToPrevious() {
		int previous = currentIndex - 1;
		if (previous < 0) {
			previous = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? items.size() - 1 : -1;
		}
		if (previous >= 0) {
			currentIndex = previous;
		}
		return previous;
	}
}
