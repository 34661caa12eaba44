package com.calrera.lagurohanilirik;

/**
 * Listener statistics of a live stream, as its server's status page reports them.
 */
public class ListenerStats {

	private static final ListenerStats EMPTY = new ListenerStats("", 0, 0, 0, 0, 0, 0);

	/** The shared "no statistics" value; callers compare with it by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	private final String songTitle;
	private final int serverStatus;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	public ListenerStats(String songTitle, int serverStatus, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle != null ? songTitle : "";
		this.serverStatus = serverStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/** Never null. */
	public String getSongTitle() {
		return songTitle;
	}

	/** Non-zero when the server is online. */
	public int getServerStatus() {
		return serverStatus;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}
}
