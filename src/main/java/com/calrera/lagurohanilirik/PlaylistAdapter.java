package com.calrera.lagurohanilirik;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the item's title (its URI when untitled) and a status, the play
 * state for the current item while it plays or is paused, else the item's cache status.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Context context;
	private final int rowLayoutId;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private PlaybackMonitor playbackMonitor;

	/**
	 * @param cacheStore may be null while the cache service is not bound
	 */
	public PlaylistAdapter(Context context, Playlist playlist, AudioCacheStore cacheStore, int rowLayoutId) {
		this.context = context;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setAudioCacheService(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	public void setPlaybackMonitor(PlaybackMonitor playbackMonitor) {
		this.playbackMonitor = playbackMonitor;
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		}
		AudioItem item = getItem(position);
		String title = item.getTitle();
		((TextView) row.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(title) ? item.getUri() : title);
		((TextView) row.findViewById(R.id.status_text)).setText(getStatusText(position, item));
		return row;
	}

	private CharSequence getStatusText(int position, AudioItem item) {
		CacheStatus status = cacheStore != null ? cacheStore.getStatus(item.getUri()) : null;
		if (playlist.isCurrentIndex(position)) {
			PlayerState state = playlist.getPlayerState();
			if (state == PlayerState.Playing) {
				status = CacheStatus.PLAYING;
			} else if (state == PlayerState.Paused) {
				status = CacheStatus.PAUSED;
			}
		}
		return status != null && status != CacheStatus.NONE ? status.getLabel(context) : "";
	}
}
