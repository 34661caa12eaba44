/*
 * Shows one track of the podcast's current playlist and lets the user play, pause, stream,
 * download, cancel, delete and share it. onStart loads the track, binds to the audio and cache
 * services and registers three receivers. onStop saves the podcast's cache file, unbinds and
 * unregisters, so both service fields stay null until the next connection callback. Because the
 * services connect asynchronously, methods test the service fields for null, and downloads and
 * deletes fall back to a service intent. trackIndex picks the shown item, and getCurrentFileUrl
 * turns it into the URI that cache calls and broadcasts are keyed by.
 */
package com.calrera.lagurohanilirik;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast12952_Episode
  extends SherlockActivity {
  /**
   * Bound cache service; null until CacheServiceConnection connects, and null again after onStop.
   */
  AudioCacheService cacheService;
  /**
   * Playlist from Podcast12952_PlaylistManager, which trackIndex indexes into; onStart sets it
   * when null, and onNewIntent replaces it when the manager has one.
   */
  Playlist playlist;
  
  AudioService audioService;
  /**
   * True when the cache service had not loaded its file at connection time; the connection then
   * shows dialog 0.
   */
  boolean cacheStarted;
  
  /**
   * Each bound/binding pair works together: binding is set when bindService is called and cleared
   * by the connection callback. This way onStart never binds twice, and onStop unbinds even while
   * a connection is still pending.
   */
  boolean cacheBound;
  private boolean cacheBinding;
  boolean audioBound;
  private boolean audioBinding;
  
  private Podcast12952_Episode$AudioServiceReceiver audioReceiver;
  private Podcast12952_Episode$FileDownloaderReceiver downloaderReceiver;
  private Podcast12952_Episode$AudioCacheServiceReceiver cacheReceiver;
  
  /**
   * Bundle key for trackIndex, written in onSaveInstanceState and read in onCreate.
   */
  private static final String PROGRESS_TRACK = "Track";
  /**
   * Gates the download entries in the context menu and the options menu; nothing here changes it.
   */
  private static boolean downloadsEnabled = true;
  private static ResourceLookup resourceLookup = new ResourceLookup();
  
  /**
   * Mode used by the play button and context item 15; onStart reloads it from the preferences.
   */
  PlayMode playMode = PlayMode.STREAM;
  private boolean shareEnabled = false;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;

  private ImageView backgroundImage;
  ProgressBar downloadProgress;
  /**
   * -1 until onCreate looks up the title id; if the id is still negative, the app name becomes the
   * title.
   */
  int iconId = -1;

  /**
   * -1 while no track is shown; loadTrack sets it only when the playlist has an item at that
   * index.
   */
  int trackIndex = -1;

  private MenuItem goToCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  
  /**
   * Created with the activity on its main thread, so runnables posted to it run on the UI thread.
   */
  final Handler handler = new Handler();
  
	/**
	 * Finds the seek bar once and keeps it; onStop clears the field, so the next start finds it
	 * again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
  /**
   * Example: a file stored as DOWNLOADED returns DOWNLOADED, while NONE or an unbound cache
   * service returns the fallback.
   */
  final CacheStatus statusOrDefault(String filename, CacheStatus fallback) {
    CacheStatus status = CacheStatus.NONE;
    if (cacheService != null) {
      status = cacheService.getStatus(filename);
    }
    if (status == CacheStatus.NONE) {
      return fallback;
    }
    return status;
  }
  
  /**
   * Shows the item at track and makes it the shown track; an index with no item changes nothing.
   * After filling the text views, it restores the stored status and position, refreshes both menus
   * and mirrors the audio service's state the way AudioServiceReceiver does.
   */
  void loadTrack(int track) {
    if (playlist != null) {
      final AudioItem track2 = playlist.getItem(track);
      if (track2 != null) {
        trackIndex = track;
        final String title = track2.getTitle();
        // Artist is fixed as empty, so the artist heading, line and text below are hidden.
        final String artist = "";
        final String description = track2.getDescription();
        String date = track2.getDate();
        
        // A parsable date becomes a relative span such as 3 days ago; an unparsable one is shown
        // as given, and an empty one hides the date view.
        if (date != null && date.length() > 0) {
          Date parsed = DateParser.parse(date);
          Date now = new Date();
          if (parsed != null) {
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = track2.getDate();
          }
        } else {
          date = "";
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          int numTracks = playlist.size();
          // Shown 1-based: trackIndex 0 in a 12-item playlist reads as 1 of 12.
          String trackInfo = getString(R.string.x_of_y, new Object[] { Integer.valueOf(trackIndex + 1), Integer.valueOf(numTracks )});
          if (trackText != null) {
              trackText.setText(trackInfo);
              trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (dateText != null) {
            dateText.setText(date);
              dateText.setVisibility(View.VISIBLE);
            }
        } else {
          if (dateText != null) {
            dateText.setVisibility(View.GONE);
          }
        }
        
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
          if (description != null) {
              descriptionText.setText(description);
          } else {
              descriptionText.setText(getString(R.string.no_description));
          }
        }
        
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // The stored cache status goes into the status line before any player state overrides it
        // below.
        refreshStatus(track2.getUri());

        // Duration is in seconds here, while the bar counts milliseconds: a 90-second track gets a
        // maximum of 90000.
        if (track2.getDuration() > 0) {
          setTotalTimeText(FormatUtils.formatSeconds(track2.getDuration()));
          if (getSeekBar() != null) {
              seekBar.setMax(track2.getDuration() * 1000);
          }
        }
        // Only a positive stored position moves the bar.
        updateSeekFromCache(track2.getUri());
        
        updateGotoItem();
        updateDownloadMenu();
        // Same state handling as the STATE_CHANGED branch of AudioServiceReceiver, read directly
        // from the service when it is already bound.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());
          PlayerState state = audioService.getState();
          if (state == PlayerState.Playing) {
            updateSeekBar();
            startProgressUpdates();
            updateStatusText(statusOrDefault(getCurrentFileUrl(), CacheStatus.PLAYING));
          } else if (state == PlayerState.Paused) {
            cancelProgressUpdates();
            updateStatusText(CacheStatus.PAUSED);
          } else if (state == PlayerState.Stopped) {
            resetSeekBar();
            startProgressUpdates();
            updateStatusText(statusOrDefault(getCurrentFileUrl(), CacheStatus.STOPPED));
          } else if (state == PlayerState.Preparing) {
            startProgressUpdates();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isDownloadable()) {
                  if (cacheService == null || ! cacheService.isCached(item.getUri())) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
        }

        String title2 = "Podcast (" + ActionBarHelper.getTitle(this, iconId) + ")";
      }
    }
  }
  
	/**
	 * The service is started, so it keeps running after this screen unbinds. While not yet bound,
	 * the method also binds, and the connection callback refreshes the seek bar; once bound, the
	 * seek bar is refreshed at once.
	 */
	void startAudioService(Intent i) {
		startService(i);
		if (!audioBound) {
			audioBinding = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

  /**
   * Skips ids already present, so building the menu again never adds duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, stringId);
    }
  }
  
	/**
	 * STOPPED and READY show as empty text; every other status shows its label. The view is found
	 * lazily.
	 */
	void updateStatusText(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }
	
  /**
   * Local or embedded tracks and live streams play at once. Remote non-live tracks play if cached
   * and stream in STREAM mode. Otherwise they are downloaded with the same arguments as the
   * download-and-play menu item.
   */
  private void playWithMode(PlayMode mode) {
    // Nothing happens without a playlist or with an index the playlist rejects.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // The bound service receives this playlist first, so the TRACK_INDEX sent below refers to
      // the same list.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.updatePlaylist();
        audioService.setCacheEnabled(true);
      }
      final AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        if (track.isLocal() || track.isAsset() || track.isLiveStream()) {
          Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
          // Playback starts from the seek bar's position, which is also stored as the track's
          // cache index.
          int pos = getSeekPosition();
          i.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", pos);
          if (cacheService != null) {
            cacheService.setIndex(track.getUri(), pos);
          }
          updateStatusText(CacheStatus.PLAYING);
          startAudioService(i);
        } else if (! track.isLiveStream() && track.isDownloadable()) {
          // Without a bound cache service, a remote track can't be checked or downloaded, so only
          // a toast is shown.
          if (cacheService != null) {
            if (cacheService.isCached(track.getUri())) {
              Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
              i.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
              int pos = getSeekPosition();
              i.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", pos);
              cacheService.setIndex(track.getUri(), pos);
              // STREAMING is shown only when the service is already streaming this same track;
              // otherwise PLAYING.
              if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                updateStatusText(CacheStatus.STREAMING);
              } else {
                updateStatusText(CacheStatus.PLAYING);
              }
              startAudioService(i);
            } else if (PlayMode.STREAM == mode) {
              Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
              i.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
              int pos = getSeekPosition();
              i.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", pos);
              cacheService.setIndex(track.getUri(), pos);
              // PLAYING only if the service already plays this track from the cache; otherwise
              // STREAMING.
              if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingCached()) {
                updateStatusText(CacheStatus.PLAYING);
              } else {
                updateStatusText(CacheStatus.STREAMING);
              }
              startAudioService(i);
            } else {
              // Any other mode downloads first, but only when the status isn't already QUEUED,
              // DOWNLOADING, DOWNLOADED or PLAYING.
              if (isDownloadable(track.getUri())) {
                String url = track.getUri();
                if (url != null && url.length() > 0) {
                  // Downloads need external storage; otherwise a toast explains why nothing
                  // started.
                  if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setIndex(track.getUri(), getSeekPosition());
                    boolean success = cacheService.download(url, false, true);
                    if (! success) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  
  /**
   * Shows one of the two buttons and points the shared buttons view at the matching listener, so
   * tapping it pauses while playing and plays otherwise.
   */
  void updatePlayPauseButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    
    if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      if (playing) {
        buttonsView.setOnClickListener(pauseClickListener);
      } else {
        buttonsView.setOnClickListener(playClickListener);
      }
    }

    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
  }
  
  /**
   * False with no cache service. Example: a NONE or CANCELLED file can be downloaded, a QUEUED one
   * cannot.
   */
  private boolean isDownloadable(String uri) {
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(uri);
      if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING){
        return true;
      }
    }
    return false;
  }
  
  /**
   * True when the bound service holds this screen's playlist, whichever track it is on.
   */
  private boolean isPlaylistTrackActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * True only for QUEUED or DOWNLOADING; false while the cache service is unbound.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(uri);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING){
        return true;
      }
    }
    return false;
  }
  
  /**
   * Also requires the service's track index to equal the shown track.
   */
  private boolean isCurrentTrackActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
  }
  
	/**
	 * A null or empty file never matches, even when getCurrentFileUrl returns empty because no
	 * track is shown.
	 */
	final boolean isCurrentTrack(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
	}
	
  /**
   * Pauses only when the service plays this screen's shown track; PAUSED is stored in the cache
   * before the pause intent goes out.
   */
  final void pausePlayback() {
    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex) {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
      }
      Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(i);
    }
  }
	
	void setStatusText(String s) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(s);
	}
	
  /**
   * 0 when no seek bar is found.
   */
  private int getSeekPosition() {
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}
	
	/**
	 * Does nothing while the cache service is unbound.
	 */
	final void refreshStatus(String filename) {
		if (cacheService != null)
			updateStatusText(cacheService.getStatus(filename));
	}
	
	/**
	 * Empty string when there is no playlist or no item at trackIndex; callers compare URLs
	 * against this value.
	 */
	final String getCurrentFileUrl() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * An unbound cache or a stored position of 0 leaves the bar and the time text as they are.
	 */
	final void updateSeekFromCache(String url) {
		int seek = 0;
		if (cacheService != null && (seek = cacheService.getIndex(url)) > 0 && getSeekBar() != null) {
			seekBar.setProgress(seek);
			setCurrentTimeText(FormatUtils.formatMillis(seek));
		}
	}
	
	/**
	 * Shows go-to-current when the service holds this playlist but the playlist's current index
	 * differs from the shown track. The menu is invalidated only when the visibility changes.
	 */
	final void updateGotoItem() {
		if (goToCurrentItem != null) {
			boolean show = goToCurrentItem.isVisible();
			show = (audioService != null && trackIndex != -1 && isPlaylistTrackActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			if (show != goToCurrentItem.isVisible()) {
				goToCurrentItem.setVisible(show);
        invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String s) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(s);
	}
	
	/**
	 * Download shows for a downloadable, uncached track whose status allows a new download; cancel
	 * shows only while DOWNLOADING; delete shows whenever the file is cached. Without a cache
	 * service or playlist, all three hide. invalidateOptionsMenu runs only when something changed,
	 * which matters because every download progress event calls this method.
	 */
	final void updateDownloadMenu() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String filename = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean visible = item != null && item.isDownloadable() && ! cacheService.isCached(filename);
			if (downloadItem != null) {
				boolean can = visible && isDownloadable(filename);
				if (downloadItem.isVisible() != can) {
					downloadItem.setVisible(can);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean can = visible && cacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != can) {
					cancelDownloadItem.setVisible(can);
					changed = true;
				}
			}
			if (deleteItem != null) {
			  boolean can = cacheService.isCached(getCurrentFileUrl());
			  if (deleteItem.isVisible() != can) {
			    deleteItem.setVisible(can);
			    changed = true;
			  }
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
			  deleteItem.setVisible(false);
			  changed = true;
			}
		}
		if (changed) {
		  invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String s) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(s);
		}
	}
	
	/**
	 * Moves the bar and the time text back to zero.
	 */
	final void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (getSeekBar() != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
  /**
   * Always looks the seek bar up afresh and does nothing without a bound audio service. With a
   * prepared service on the shown track, it shows the live position and duration; otherwise it
   * shows the track's stored cache position. Both paths end by installing the seek listener and
   * syncing the play/pause buttons.
   */
  final void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
      if (audioService.isPrepared() && isCurrent) {
        seekBar.setMax(audioService.getDuration());
        int pos = audioService.getPosition();
        if (pos > 0) {
          seekBar.setProgress(pos);
          setCurrentTimeText(FormatUtils.formatMillis(pos));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(FormatUtils.formatMillis(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Starts the once-a-second loop; ProgressRunnable reposts itself while playing.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        // The service is on another track or not prepared, so the stored position is used instead.
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (cacheService != null && item != null) {
          int pos = cacheService.getIndex(item.getUri());
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTimeText(FormatUtils.formatMillis(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          // No cache or no item: the bar goes to 0, and the time text is left as it was.
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekListener(this));
      updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
    }
  }
  
  final void cancelProgressUpdates() {
    if (progressUpdater != null) {
      progressUpdater.stop();
    }
  }
  
  /**
   * Starts the timer only once the time text view has been found, which happens lazily in
   * setCurrentTimeText; before that, nothing starts.
   */
  final void startProgressUpdates() {
    if (progressUpdater != null && currentTimeText != null) {
      progressUpdater.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Created with the activity and reused: onCreate attaches them to the buttons, and
   * updatePlayPauseButtons swaps them on the buttons view.
   */
  private PlayClickListener playClickListener = new PlayClickListener(this);
  private PauseClickListener pauseClickListener = new PauseClickListener(this);
  
  /**
   * Each connection is passed to both bindService and unbindService, which needs the same instance
   * that was bound.
   */
  private ServiceConnection audioConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  
  /**
   * Each timer tick goes through ProgressCallback.
   */
  private ProgressTimer progressUpdater = new ProgressTimer(new ProgressCallback(this));
  
  /**
   * Posted by updateSeekBar and by the seek listener; it reposts itself while playing.
   */
  Runnable progressRunnable = new ProgressRunnable(this);

  @Override
  public void onBackPressed() {
    LifecycleHooks.onBackPressed(this);
    finish();
  }
  
  /**
   * Handles the ids that onCreateContextMenu adds: 11 download and play, 12 download, 13 cancel,
   * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. When the cache service is
   * unbound, download and delete fall back to a service intent and cancel does nothing. Unknown
   * ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
    case 13:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentFileUrl());
      }
      consumed = true;
      break;
    case 11:
      if (cacheService != null) {
        cacheService.download(getCurrentFileUrl(), false, true);
      } else {
        // With AUTOPLAY true, the cache receiver starts playback once the DOWNLOADED broadcast
        // arrives.
        Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFileUrl());
        i.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
        startService(i);
      }
      consumed = true;
      break;
    case 18:
      if (isPlaylistTrackActive()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
                // The stored index is reset for the playlist's current item, which may differ from
                // the shown track; the bar is reset only when the two are the same.
                cacheService.setIndex(currentItem.getUri(), 0);
            }
        }
        if (getSeekBar() != null && isCurrentTrackActive()) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      consumed = true;
      break;
    case 16:
      if (isCurrentTrackActive()) {
        pausePlayback();
      }
      consumed = true;
      break;
    case 14:
      // Stream forces STREAM mode; play (15) uses the preferred playMode.
      playWithMode(PlayMode.STREAM);
      consumed = true;
      break;
    case 15:
      playWithMode(playMode);
      consumed = true;
      break;
    case 17:
      if (isPlaylistTrackActive()) {
        // Stop is sent only when the service holds this playlist.
        Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(i);
      }
      consumed = true;
      break;
    case 12:
      if (cacheService != null) {
        cacheService.download(getCurrentFileUrl(), false, false);
      } else {
        Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFileUrl());
        i.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
        startService(i);
      }
      consumed = true;
      break;
    case 19:
      if (cacheService != null) {
        cacheService.deleteAudio(getCurrentFileUrl());
      } else {
        Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,  getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFileUrl());
        startService(i);
      }
      consumed = true;
      break;
    }
    if (! consumed)
      consumed = super.onContextItemSelected(item);
    return consumed;
  }
  
  /**
   * Sets up the views, listeners, title and background. A saved trackIndex, or the starting
   * intent's TRACK_INDEX, picks the track once a playlist is set.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast12952);
    
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      try {
        // An unparsable colour leaves the default text colour.
        statusText.setTextColor(ColorParser.parseColor("#fff2fe"));
      } catch (IllegalArgumentException ex) {}
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Both buttons and the buttons view open the same context menu on long press.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    
    // Looked up once; a negative result keeps the app name as the title.
    if (iconId == -1) {
        iconId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12952");
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, true, resourceLookup.getResourceId(this, "button_grid"));
        if (iconId >= 0) {
            ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, iconId));
        } else {
            ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
        }
    }

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12952_background_image);
    }
    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      frosting.setBackgroundColor(0x7F333333);
    }

    // After recreation the saved index is restored; the track is drawn only if a playlist is
    // already set.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt(PROGRESS_TRACK);
      if (playlist != null && trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast12952_PlaylistManager.getCurrentPlaylist();
        loadTrack(track);
      }
    }
    
    LifecycleHooks.onCreate(this);

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }
  
  /**
   * Apart from the header, entries appear only once the cache service is bound and a playlist is
   * set; which entries appear depends on the cache and player state.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    
      if (cacheService != null && playlist != null) {
        AudioItem track = playlist.getItem(trackIndex);
        // Downloadable and not cached: offer download, cancel and stream instead of plain play.
        boolean isRadioStream = track != null && track.isDownloadable() && ! cacheService.isCached(getCurrentFileUrl());
        
        if (isRadioStream) {
          if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          
          if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          
          String filename = getCurrentFileUrl();
          boolean canStream = false;

          if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(filename);
            // Example: a PAUSED or DOWNLOADING file gets no stream entry, while a NONE, QUEUED or
            // CANCELLED file does.
            canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
          }
          
          if (canStream) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }
          
          if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else {
          if (audioService != null) {
            if (! isCurrentTrackActive() || ! audioService.isPlaying()) {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
              
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
          } else if (! isCurrentTrackActive() || ! audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        
        // Rewind is offered only past position 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        
        if (cacheService.isCached(getCurrentFileUrl())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }
  
	/**
	 * Dialog 0 is the one CacheServiceConnection shows while the cache file isn't loaded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
  
  /**
   * Keeps the four toggled items in fields, so updateGotoItem, updateDownloadMenu and
   * onPrepareOptionsMenu can change them later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    goToCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
           shareActionProvider.setShareHistoryFileName("share_history.xml");
           String shareText = "";
           final String title = getTitle().toString();
           if (playlist != null) {
             AudioItem item = playlist.getItem(trackIndex);
             if (item != null) {
               String header = item.getTitle();
               String artist = item.getArtist();
               String album = item.getAlbum();
               String date = item.getDate();
               
               boolean hasArtist = artist != null && artist.length() > 0;
               boolean hasAlbum = album != null && album.length() > 0;
               boolean hasDate = date != null && date.length() > 0;
               
               // Example: title T with artist A, album B and a date gives T (A, B, short date);
               // with only a date, T (short date). An unparsable date adds nothing, but the
               // parentheses stay.
               if (hasArtist || hasAlbum || hasDate) {
                 header += " (";
                 if (hasArtist) {
                   header += artist;
                   if (hasAlbum) {
                     header += ", " + album;
                   }
                   if (hasDate) {
                     Date parsed = DateParser.parse(date);
                     if (parsed != null) {
                       header += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                   }
                 } else {
                   if (hasAlbum) {
                     header += album;
                     if (hasDate) {
                       Date parsed = DateParser.parse(date);
                       if (parsed != null) {
                         header += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                       }
                     }
                   }
                 }
                 
                 if (hasDate && ! hasArtist && ! hasAlbum) {
                   Date parsed = DateParser.parse(date);
                     if (parsed != null) {
                   header += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                 }
                 header += ")";
               }
               // The shared text is this header followed by the track URI; without a playlist, it
               // is the activity title.
               shareText = header + " " + item.getUri();
             }
           } else {
             shareText = title;
           }
           Intent intent = new Intent(Intent.ACTION_SEND);           
           intent.setType("text/plain");
           intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
           shareActionProvider.setShareIntent(intent);
        }
      }
    } else {
      // With sharing off, the share item is removed from the menu.
      menu.removeItem(R.id.share);
    }
    
    ActionBarHelper.inflateCommonMenu(inflater, menu, true);
    
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Stops the progress timer and drops the background image's drawables after the superclass call.
   */
  @Override
  protected void onDestroy() {
    LifecycleHooks.onDestroy(this);
    cancelProgressUpdates();
    super.onDestroy();

    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }
  
  /**
   * Takes the manager's playlist when it has one and shows the intent's track; an index of -1
   * keeps the shown track.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist currentList = Podcast12952_PlaylistManager.getCurrentPlaylist();
      if (currentList != null) {
        playlist = currentList;
      }
      int track = intent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1) {
        loadTrack(track);
      }
    }
  }
  
  /**
   * Options-menu counterparts of the context actions. consumed stays true for ids handled here;
   * other ids go to ActionBarHelper, then to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    switch (item.getItemId()) {
    case R.id.download:
      if (cacheService != null) {
        cacheService.download(getCurrentFileUrl(), false, false);
      } else {
        Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFileUrl());
        i.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
        startService(i);
      }
      break;
    case R.id.cancel_download:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentFileUrl());
      }
      break;
    case R.id.stop:
      if (isPlaylistTrackActive()) {
        Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(i);
      }
      break;
    case R.id.delete:
      if (cacheService != null) {
        cacheService.deleteAudio(getCurrentFileUrl());
      } else {
        Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,  getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFileUrl());
        startService(i);
      }
      break;
    case R.id.goto_current_track:
      if (playlist != null) {
        int currentTrack = playlist.getCurrentIndex();
        // -1 means the playlist has no current track, and a toast says so.
        if (currentTrack != -1) {
          loadTrack(currentTrack);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.rewind:
      if (isPlaylistTrackActive()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
                cacheService.setIndex(currentItem.getUri(), 0);
            }
        }
        if (getSeekBar() != null && isCurrentTrackActive()) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      break;
    case R.id.preferences:
      Intent intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      break;
    default:
      consumed = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
      break;
    }
    return consumed;
  }
  
  @Override
  protected void onPause() {
    LifecycleHooks.onPause(this);
    super.onPause();
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }
  
  /**
   * Recomputes the toggled items before each display. Unlike updateDownloadMenu, it also honours
   * downloadsEnabled and shows cancel while QUEUED as well as DOWNLOADING. Go-to-current needs a
   * current index other than -1.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean isPlaylistTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        goToCurrentItem.setVisible(isPlaylistTrackActive && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        goToCurrentItem.setVisible(false);
      }
    }

    if (downloadsEnabled && cacheService != null && playlist != null) {
      String filename = getCurrentFileUrl();
      final AudioItem item = playlist.getItem(trackIndex);
      boolean visible = item != null && item.isDownloadable() && ! cacheService.isCached(filename);
      if (downloadItem != null) {
        downloadItem.setVisible(visible && isDownloadable(filename));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(filename));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(cacheService.isCached(getCurrentFileUrl()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
    
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    LifecycleHooks.onResume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }
  
  /**
   * Only trackIndex is saved; onCreate reads it back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt(PROGRESS_TRACK, trackIndex);
  }
  
  /**
   * Order: the track is drawn first with whatever services are bound, then both services are bound
   * and the receivers registered. updateSeekBar runs last and does nothing until audioService
   * connects; the connection callbacks call it again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    LifecycleHooks.onStart(this);
    
    if (playlist == null) {
      playlist = Podcast12952_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast12952_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int track = intent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            loadTrack(track);
          }
        }
      }
    }
    
    // Re-read on every start, so a preference changed in the meantime applies.
    playMode = PodcastPreferences.getPlayMode(this);
    // The binding flag prevents a second bind while a connection is pending.
    if (! audioBound && ! audioBinding) {
      audioBinding = true;
      Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (! cacheBound && ! cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered once per start; onStop unregisters it and clears the field.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      if (null != (audioReceiver = new Podcast12952_Episode$AudioServiceReceiver(this))) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      if (null != (downloaderReceiver = new Podcast12952_Episode$FileDownloaderReceiver(this))) {
        registerReceiver(downloaderReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      if (null != (cacheReceiver = new Podcast12952_Episode$AudioCacheServiceReceiver(this))) {
        registerReceiver(cacheReceiver, filter);
      }
    }
    
    updateSeekBar();
  }
  
  /**
   * Saves this podcast's cache file, through the bound service or a SAVE_CACHE intent, before
   * unbinding. It then releases both bindings, pending ones too, unregisters all three receivers
   * and forgets the cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (cacheService != null) {
      cacheService.saveCache("Podcast12952_cache.dat");
    } else {
      Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null,  getApplicationContext(), AudioCacheService.class);
      i.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12952_cache.dat");
      startService(i);
    }
    
    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    
    // Cleared so the lazy getters look the views up again after the next start.
    statusText = null;
    seekBar = null;
    
    LifecycleHooks.onStop(this);
  }
  

  /** Play button: plays the shown track in the preferred mode. */
  private static class PlayClickListener implements View.OnClickListener {
    private final Podcast12952_Episode episode;

    PlayClickListener(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    /**
     * playMode is read at click time, so a value reloaded in onStart applies.
     */
    public void onClick(View v) {
      episode.playWithMode(episode.playMode);
    }
  }

  /** Pause button. */
  private static class PauseClickListener implements View.OnClickListener {
    private final Podcast12952_Episode episode;

    PauseClickListener(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    public void onClick(View v) {
      episode.pausePlayback();
    }
  }

  /** Holds the bound AudioService; the seek bar follows it once connected. */
  private static class AudioServiceConnection implements ServiceConnection {
    private final Podcast12952_Episode episode;

    AudioServiceConnection(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    /**
     * Marks the binding as done and stores the service, so updateSeekBar now has a player to read.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
      episode.audioBound = true;
      episode.audioBinding = false;
      episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
      episode.updateSeekBar();
    }

    public void onServiceDisconnected(ComponentName name) {
      episode.audioBound = false;
      episode.audioBinding = false;
      episode.audioService = null;
    }
  }

  /**
   * Holds the bound AudioCacheService and selects this podcast's cache file (onStop saves it).
   * While no cache file is loaded yet the error dialog says so; otherwise the seek bar follows.
   */
  private static class CacheServiceConnection implements ServiceConnection {
    private final Podcast12952_Episode episode;

    CacheServiceConnection(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
      episode.cacheBound = true;
      episode.cacheBinding = false;
      episode.cacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
      // The podcast's cache file is selected before isLoaded is asked, so the check concerns that
      // file.
      episode.cacheService.select("Podcast12952_cache.dat");
      episode.cacheStarted = !episode.cacheService.isLoaded();
      // Not loaded: dialog 0 is shown instead of refreshing the seek bar.
      if (episode.cacheStarted) {
        episode.showDialog(0);
      } else {
        episode.updateSeekBar();
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      episode.cacheBound = false;
      episode.cacheBinding = false;
      episode.cacheService = null;
    }
  }

  /** Timer tick, off the UI thread: shows the time text once it exists. */
  private static class ProgressCallback implements Runnable {
    private final Podcast12952_Episode episode;

    ProgressCallback(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    /**
     * Posts to the handler because views may only be changed on the UI thread.
     */
    public void run() {
      episode.handler.post(new Runnable() {
        public void run() {
          if (episode.currentTimeText != null && episode.currentTimeText.getVisibility() == View.GONE) {
            episode.currentTimeText.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  /** Moves the seek bar and time with the playing track, once a second. */
  private static class ProgressRunnable implements Runnable {
    private final Podcast12952_Episode episode;

    ProgressRunnable(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    /**
     * The chain stops as soon as the service is gone, the bar field is cleared or playback stops;
     * updateSeekBar or onStopTrackingTouch must then start it again. A negative position is
     * skipped, but the next tick is still scheduled.
     */
    public void run() {
      if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying()) {
        int position = episode.audioService.getPosition();
        if (position >= 0) {
          episode.seekBar.setProgress(position);
          episode.setCurrentTimeText(FormatUtils.formatMillis(position));
        }
        episode.seekBar.postDelayed(this, 1000);
      }
    }
  }

  /** Seeks the player as the user drags the seek bar. */
  private static class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast12952_Episode episode;

    SeekListener(Podcast12952_Episode episode) {
      this.episode = episode;
    }

    /**
     * Only user drags seek the player; setProgress calls from the update loop arrive with fromUser
     * false and don't reach the player.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && episode.audioService != null) {
        episode.audioService.seekTo(progress);
        episode.setCurrentTimeText(FormatUtils.formatMillis(progress));
      }
    }

    /**
     * Stops the update loop so it doesn't move the thumb under the finger.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
      episode.seekBar.removeCallbacks(episode.progressRunnable);
    }

    /**
     * Seeks to where the thumb ended and restarts the loop, but only while playing; otherwise the
     * drag has already sought in onProgressChanged.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
      if (episode.audioService != null && episode.audioService.isPlaying()) {
        episode.audioService.seekTo(seekBar.getProgress());
        episode.seekBar.post(episode.progressRunnable);
      }
    }
  }
}
