package com.calrera.lagurohanilirik;

/**
 * Kind of a track, as named in the podcasts' track_types arrays: a file bundled in the assets, a
 * file on the device, a remote file that can be cached, a live stream, a link that cannot be
 * played, or a web playlist (an M3U file of remote files) that a PlaylistManager expands.
 */
public enum TrackType {
	ASSET,
	LOCAL,
	REMOTE,
	STREAM,
	LINK,
	PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}
}
