/*
 * Keeps the episode screen's play/pause buttons, seek bar, time text and status in step with the
 * audio service's broadcasts. A state change is applied only when it comes from player type 2 and
 * concerns the shown track of the screen's playlist; any other state change resets the seek bar
 * and shows the play button. Position updates move the seek bar and are saved in the cache
 * service, and a track change reloads the screen.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12952_Episode$AudioServiceReceiver extends BroadcastReceiver {

	public Podcast12952_Episode$AudioServiceReceiver(Podcast12952_Episode episode) {
		super();
		this.episode = episode;
	}
	
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
      String state = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
      int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
      AudioItem item = (AudioItem) intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
      // Example: with trackIndex 3 and the playlist's current index 5, even a Playing state takes
      // the else branch and resets the screen.
      if (playerType == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameAs(episode.playlist.getCurrentItem())) {
        PlayerState playerState = PlayerState.valueOf(state);
        episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing) {
          episode.updateSeekBar();
          episode.startProgressUpdates();
          // statusOrDefault keeps a stored status such as DOWNLOADED and shows PLAYING only when
          // the cache reports NONE or is unbound.
          episode.updateStatusText(episode.statusOrDefault(episode.getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (playerState == PlayerState.Paused) {
          episode.cancelProgressUpdates();
          episode.updateStatusText(CacheStatus.PAUSED);
        } else if (playerState == PlayerState.Stopped) {
          episode.resetSeekBar();
          episode.startProgressUpdates();
          episode.updateStatusText(episode.statusOrDefault(episode.getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (playerState == PlayerState.Preparing) {
          episode.startProgressUpdates();
          if (episode.playlist != null) {
            AudioItem item2 = episode.playlist.getItem(episode.trackIndex);
            if (item2 != null) {
              // Buffering is shown only for downloadable tracks that are not in the cache; with no
              // cache service bound, the track counts as uncached.
              if (item2.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(item2.getUri()))) {
                episode.setStatusText(episode.getString(R.string.buffering));
              }
            }
          }
        }
        if (PlayerState.valueOf(state) == PlayerState.Playing) {
          episode.updateGotoItem();
        }
      } else {
        episode.resetSeekBar();
        episode.updatePlayPauseButtons(false);
        episode.startProgressUpdates();
      }
    } else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
			// isCurrentTrack rejects a null or empty FILE extra.
			if (episode.isCurrentTrack(file)) {
        int position = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(position);
          episode.setCurrentTimeText(FormatUtils.formatMillis(position));
        }
        if (episode.cacheService != null) {
          // Saved even when no seek bar exists; updateSeekBar reads it back through getIndex when
          // the player isn't on this track.
          episode.cacheService.setIndex(file, position);
        }
      }
    } else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    } else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
      int track = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
      // A missing extra gives -1; the screen reloads only when the index differs from the shown
      // one.
      if (track != episode.trackIndex) {
        episode.loadTrack(track);
      }
    } else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
      if (episode.audioService != null) {
        episode.updateStatusText(CacheStatus.ERROR);
      }
    }
  }

	final Podcast12952_Episode episode;
}
