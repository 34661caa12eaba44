/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download and delete it. onStart binds the audio service and the audio cache service and
 * registers three broadcast receivers. Those receivers and the two service connections call back
 * into package-private methods here, such as loadTrack, showStatus, updateMenuItems and
 * syncPlayerUi, which read the shared fields audioService, audioCache, playlist and trackIndex.
 * Both services are null from onStop until the next connection, so methods guard them before use.
 * onStop saves the cache file, unbinds both services and unregisters the receivers.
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

public class Podcast12953_Episode extends SherlockActivity {

	/**
	 * Static, so it applies to every instance; it gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	private static ResourceLookup resourceLookup = new ResourceLookup();

	/**
	 * Adds the item only if its id is not already in the menu, so building the menu again never
	 * duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, labelResId);
		}
	}

	private ImageView backgroundImage;
	private View buttonsView;
	private MenuItem cancelDownloadItem;
	AudioCacheService audioCache;
	/**
	 * Set when bindService is called and cleared on connect. Together with cacheBound, it keeps
	 * onStart from binding twice and lets onStop unbind while a bind is still pending.
	 */
	private boolean cacheBinding;
	boolean cacheBound;
	private Podcast12953_Episode$AudioCacheServiceReceiver cacheReceiver;
	private ServiceConnection cacheServiceConnection;
	/**
	 * True while the selected cache file is not yet loaded and dialog 0 has been shown.
	 */
	boolean cacheFlag;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	ProgressBar downloadProgress;

	private Podcast12953_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private MenuItem gotoTrackItem;
	private ImageButton pauseButton;
	private PauseClickListener pauseClickListener;
	private ProgressTimer progressTimer;
	private ImageButton playButton;
	private PlayClickListener playClickListener;
	/**
	 * Receivers post the delayed status reset to it, and the timer tick posts its view change to
	 * it.
	 */
	final Handler handler;
	TextView currentTimeText;
	private boolean serviceBinding;
	boolean serviceBound;
	private ServiceConnection audioServiceConnection;
	AudioService audioService;
	private Podcast12953_Episode$AudioServiceReceiver audioServiceReceiver;
	private TextView statusText;
	private TextView totalTimeText;

	SeekBar seekBar;

	Playlist playlist;
	/**
	 * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState.
	 */
	int trackIndex;
	PlayMode playMode;
	private boolean showShareAction;
	int titleResId;

	/**
	 * Re-posted every 1000 ms on the seek bar while the service plays; SeekChangeListener removes
	 * it during a drag.
	 */
	Runnable progressRunnable;

	/**
	 * Finds the view on first use and caches it. onStop clears the field so that a later call
	 * finds the new view again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Returns the cache's status for uri unless no cache is bound or the status is NONE; in those
	 * cases defaultStatus is returned. For example, a cached DOWNLOADED gives DOWNLOADED, while no
	 * cache gives the default.
	 */
	final CacheStatus getStateOrDefault(String uri, CacheStatus defaultStatus) {
		CacheStatus state = CacheStatus.NONE;

		if (audioCache != null) {
			state = audioCache.getStatus(uri);
		}

		if (state == CacheStatus.NONE) {
			return defaultStatus;
		}

		return state;
	}

	/**
	 * Listeners, connections and the timer are built once per instance and hold this activity. The
	 * play mode starts as STREAM until onStart reads the preference.
	 */
	public Podcast12953_Episode() {
		this.playMode = PlayMode.STREAM;
		this.titleResId = -1;
		this.trackIndex = -1;
		showShareAction = false;
		pauseClickListener = new PauseClickListener(this);
		playClickListener = new PlayClickListener(this);

		handler = new Handler();
		progressRunnable = new ProgressRunnable(this);

		audioServiceConnection = new AudioServiceConnection(this);
		cacheServiceConnection = new AudioCacheServiceConnection(this);
		
		progressTimer = new ProgressTimer(new ProgressTickListener(this));
	}

	/**
	 * Shows the track at trackIndex: title, position in the list, date, description, cache status,
	 * duration and saved position. It then syncs the menus and, when a service is bound, the
	 * buttons and status from the player's state. Nothing changes if there is no playlist or no
	 * item at that index, and trackIndex keeps its old value.
	 */
	void loadTrack(int trackIndex) {
		if (this.playlist != null) {
			AudioItem track = this.playlist.getItem(trackIndex);
			if (track != null) {
				// Set first because getCurrentUri, updateMenuItems and the status code below all
				// read this field.
				this.trackIndex = trackIndex;

				String trackTitle = track.getTitle();
				String trackDescription = track.getDescription();
				String trackCreator = "";
				String trackDate = "";

				if ((track.getDate() != null)
						&& (track.getDate().length() > 0)) {
					// A date that parses is shown relative to now at minute resolution; a date
					// that does not parse is shown as the raw string.
					Date dt = DateParser.parse(track
							.getDate());

					Date dtNow = new Date();

					if (dt != null) {
						trackDate = DateUtils
								.getRelativeTimeSpanString(
										dt.getTime(),
										dtNow.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						trackDate = track.getDate();
					}
				}

				TextView listView = (TextView) findViewById(R.id.title_text);
				if (listView != null) {
					listView.setText(trackTitle);
				}

				listView = (TextView) findViewById(R.id.track_text);

				if ((this.trackIndex != -1) && (this.playlist != null)) {
					// One-based position: for example, trackIndex 2 in a 10-item playlist shows as
					// 3 of 10 through the x_of_y string.
					String text = getString(R.string.x_of_y, new Object[] {
							Integer.valueOf(this.trackIndex + 1),
							Integer.valueOf(this.playlist.size()) });

					if (listView != null) {
						listView.setText(text);
						listView.setVisibility(View.VISIBLE);
					}
				} else if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				listView = (TextView) findViewById(R.id.date_text);

				if ((trackDate != null) && (trackDate.length() > 0)) {
					if (listView != null) {
						listView.setText(trackDate);
						listView.setVisibility(View.VISIBLE);
					}
				} else if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				listView = (TextView) findViewById(R.id.description_text);
				if (listView != null) {
					if (trackDescription != null)
						listView.setText(trackDescription);
					else {
						listView.setText(getString(R.string.no_description));
					}
				}

				TextView headerView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				listView = (TextView) findViewById(R.id.artist_text);

				// trackCreator is still the empty string set above, so the artist heading, line
				// and text take the hiding branch.
				if (trackCreator.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (listView != null) {
						listView.setText(trackCreator);
						listView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
				}

				showCacheStatus(track.getUri());

				// Duration is in seconds and the seek bar in milliseconds, so 90 s gives a max of
				// 90000.
				if (track.getDuration() > 0) {
					this.setTotalTimeText(FormatUtils.formatSeconds(track
							.getDuration()));
					if (this.getSeekBar() != null) {
						seekBar.setMax(track.getDuration() * 1000);
					}
				}

				// Shows the position saved in the cache for this URI when it is above zero.
				restoreProgress(track.getUri());

				updateGotoMenu();
				updateMenuItems();

				if (this.audioService != null) {
					updateButtons(audioService.isPlaying());

					// The same state handling as AudioServiceReceiver's state-change branch, here
					// driven by the service's current state rather than by a broadcast.
					PlayerState state = audioService.getState();
					
					if (state == PlayerState.Playing) {
						syncPlayerUi();
						this.startTimer();
						showStatus(getStateOrDefault(this.getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						this.pauseTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						this.resetProgress();
						this.startTimer();
						showStatus(getStateOrDefault(this.getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						this.startTimer();
						if (this.playlist != null) {
							AudioItem track0 = this.playlist.getItem(this.trackIndex);
							
							if (track0 != null) {
								if (track0.isDownloadable()) {
									if ((audioCache == null)
											|| (!audioCache.isCached(track0.getUri()))) {
										this.setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				final String activityPath = ActionBarHelper.getTitle(this,
						this.titleResId);

				String label = "Podcast ("
						+ activityPath
						+ ")";
			}
		}
	}

	/**
	 * Returns the shown track's URI, or an empty string when there is no playlist or no item at
	 * trackIndex. Callers compare against this value, so they reject empty incoming URIs before
	 * comparing.
	 */
	String getCurrentUri() {
		AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	final void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	final void pauseTimer() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}
	
	/**
	 * Starts only after currentTimeText has been found, which happens through setCurrentTimeText
	 * or a receiver. Before that, the call does nothing.
	 */
	final void startTimer() {
		if ((progressTimer != null) && (this.currentTimeText != null)) {
			progressTimer.start();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * STOPPED and READY show an empty line; every other status shows its own label.
	 */
	void showStatus(CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state != CacheStatus.STOPPED)
					 && (state != CacheStatus.READY)) {
				statusText.setText(state.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	final void showCacheStatus(String uri) {
		if (audioCache != null) {
			showStatus(audioCache.getStatus(uri));
		}
	}

	/**
	 * Only positive positions are shown; 0 or less leaves the seek bar and time text as they are.
	 */
	final void restoreProgress(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getIndex(uri);

			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);

					setCurrentTimeText(FormatUtils.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Puts the seek bar and the current time text back to zero, finding the bar first if onStop
	 * cleared it.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isCurrentTrackPlaying() {
		return (this.audioService != null) && (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				&& (this.audioService.getTrackIndex() == this.trackIndex);
	}

	final void pausePlayback() {
		// True when no service or playlist is present, the service holds a different playlist, or
		// it is on another track index. The pause is sent only when all of these match.
		boolean differentTrack = this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.getTrackIndex() != this.trackIndex;

		if (!differentTrack) {
			if (this.audioCache != null) {
				// PAUSED is stored before the pause intent, so later getStateOrDefault lookups for
				// this URI see it.
				this.audioCache.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	final boolean isCurrentFile(String uri) {
		return (uri != null) && (uri.length() > 0) && (uri.equals(this.getCurrentUri()));
	}

	private int getSeekPosition() {
		int position = 0;

		if (this.getSeekBar() != null) {
			position = this.seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Always finds the seek bar again. When the service is prepared and on this playlist and
	 * track, max, position and total come from the service, and the one-second update loop starts
	 * if it is playing. Otherwise the position saved in the cache for the shown track is used. It
	 * returns early while no service is bound.
	 */
	final void syncPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((this.seekBar == null) || (this.audioService == null)) {
			return;
		}

		boolean active = true;

		if ((this.playlist == null) || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.getTrackIndex() != this.trackIndex) {
			active = false;
		}

		if ((this.audioService.isPrepared()) && (active)) {
			this.seekBar.setMax(this.audioService.getDuration());

			int position = this.audioService.getPosition();
			if (position > 0) {
				this.seekBar.setProgress(position);
				this.setCurrentTimeText(FormatUtils.formatMillis(position));
			} else {
				this.seekBar.setProgress(0);
				this.setCurrentTimeText("0:00");
			}

			int duration = this.audioService.getDuration();
			if (duration > 0) {
				this.setTotalTimeText(FormatUtils.formatMillis(duration));
			} else {
				this.setTotalTimeText("0:00");
			}

			if (this.audioService.isPlaying()) {
				// Starts the loop that ProgressRunnable keeps re-posting while the service plays.
				this.seekBar.postDelayed(this.progressRunnable, 1000L);
			}
		} else {
			AudioItem track = null;
			if (this.playlist != null) {
				track = this.playlist.getItem(this.trackIndex);
			}

			if ((this.audioCache != null) && (track != null)) {
				String uri = track.getUri();
				int index = this.audioCache.getIndex(uri);

				if (index > 0) {
					this.seekBar.setProgress(index);
					this.setCurrentTimeText(FormatUtils.formatMillis(index));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			} else {
				this.seekBar.setProgress(0);
			}
		}

		this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

		// The pause button shows only if the service is playing this same track.
		this.updateButtons((this.audioService.isPlaying()) && (active));
	}

	/**
	 * Updates the play button to pause or play based on status
	 */
	void updateButtons(boolean playing) {
		// Views are looked up lazily. The container gets the pause or the play listener, so a tap
		// on it toggles playback.
		if (playButton == null)
			playButton = ((ImageButton) findViewById(R.id.play));
		if (pauseButton == null)
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Live and offline tracks always go straight to the service. A downloadable track that is not
	 * an external link plays if cached, streams in STREAM mode, or else starts a download. Every
	 * other track is ignored.
	 */
	void playTrack(PlayMode mode) {
		// Does nothing without a playlist or for an index the playlist rejects.
		if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex))) {
			return;
		}

		// Hands the shown playlist to the bound service before any play intent, so the TRACK_INDEX
		// extra refers to this list.
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.updatePlaylist();
			this.audioService.setCacheEnabled(true);
		}

		int currentTrack = this.trackIndex;

		AudioItem track = this.playlist.getItem(currentTrack);
		
		if (track != null) {
			if ((track.isLiveStream()) || (track.isLocal())) {
				Intent audioIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
				audioIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

				// The current seek bar position becomes the start point and is also stored in the
				// cache for this URI.
				int position = this.getSeekPosition();
				audioIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
				if (audioCache != null) {
					audioCache.setIndex(track.getUri(), position);
				}

				this.showStatus(CacheStatus.PLAYING);

				this.startAudioService(audioIntent);
			} else {
				if (!track.isExternalLink()) {
					if (track.isDownloadable()) {
						if (audioCache != null) {
							if (audioCache.isCached(track.getUri())) {
								Intent audioIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
								audioIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

								int position = this.getSeekPosition();
								audioIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);

								audioCache.setIndex(track.getUri(), position);

								// STREAMING is shown only when the service is already streaming
								// this same file; otherwise the label is PLAYING.
								if ((this.audioService != null)
										&& (isCurrentFile(this.audioService.getCurrentItem().getUri()))
										&& (this.audioService.isStreaming())) {
									this.showStatus(CacheStatus.STREAMING);
								} else {
									this.showStatus(CacheStatus.PLAYING);
								}

								this.startAudioService(audioIntent);
							} else {
								// The file is not cached. STREAM mode streams it; any other mode
								// starts a download when canDownload allows. audioCache is
								// non-null on this path.
								if (mode == PlayMode.STREAM) {
									Intent audioIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
									audioIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
									audioIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

									int position = this.getSeekPosition();
									audioIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);

									audioCache.setIndex(track.getUri(), position);

									if ((this.audioService != null)
											&& (isCurrentFile(this.audioService.getCurrentItem().getUri()))
											&& (this.audioService.isPlayingCached())) {
										this.showStatus(CacheStatus.PLAYING);
									} else {
										this.showStatus(CacheStatus.STREAMING);
									}

									this.startAudioService(audioIntent);
								} else if (this.canDownload(track.getUri())) {
									final String url = track.getUri();

									if ((url != null) && (url.length() > 0)) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The seek position is stored for this URI before the
											// download is requested.
											audioCache.setIndex(track.getUri(), this.getSeekPosition());

											// The third argument is true, as in the
											// download-and-play context action. A false return
											// means the download could not be started.
											if (!audioCache.download(url, false, true)) {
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
	}

	/**
	 * startService delivers the intent's action to the service. A new binding is made only when
	 * none exists, and the connection then syncs the UI; with an existing binding the UI is synced
	 * at once.
	 */
	void startAudioService(Intent audioIntent) {

		startService(audioIntent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerUi();
		}
	}

	/**
	 * The go-to item shows only when a service is bound, a track is shown, the service holds this
	 * playlist, and the playlist's current index differs from the shown track. The menu is
	 * invalidated only when the visibility actually changes.
	 */
	final void updateGotoMenu() {
		if (gotoTrackItem == null) {
			return;
		}

		boolean activeTrack = (this.audioService != null) && (this.trackIndex != -1) && (isCurrentTrackActive()) && ((this.playlist == null) || (this.playlist.getCurrentIndex() != this.trackIndex));

		boolean isVisible = this.gotoTrackItem.isVisible();
		if (isVisible != activeTrack) {
			this.gotoTrackItem.setVisible(activeTrack);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Shows or hides the download, cancel and delete items for the current
	 * track, refreshing the options menu when any of them changed.
	 */
	final void updateMenuItems() {
		// Download shows for a downloadable, uncached track that canDownload allows; cancel shows
		// only while the status is DOWNLOADING; delete shows only when the file is cached. Without
		// a cache or a playlist, all three are hidden.
		boolean changed = false;

		if ((this.audioCache != null) && (this.playlist != null)) {
			String filename = this.getCurrentUri();
			AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
			boolean downloadable = (currentTrack != null)
					&& (currentTrack.isDownloadable())
					&& (!this.audioCache.isCached(filename));

			if (this.downloadItem != null) {
				boolean visible = downloadable && this.canDownload(filename);

				if (this.downloadItem.isVisible() != visible) {
					this.downloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				boolean visible = downloadable
						&& (this.audioCache.getStatus(filename) == CacheStatus.DOWNLOADING);

				if (this.cancelDownloadItem.isVisible() != visible) {
					this.cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (this.deleteItem != null) {
				boolean visible = (currentTrack != null) && (currentTrack.isDownloadable())
						&& this.audioCache.isCached(this.getCurrentUri());

				if (this.deleteItem.isVisible() != visible) {
					this.deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			invalidateOptionsMenu();
		}
	}

	private boolean isCurrentTrackActive() {
		return (this.audioService != null) && (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	@Override
	public void onBackPressed() {
		// Lets the shared lifecycle hooks act before the activity finishes.
		LifecycleHooks.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		// Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
		switch (item.getItemId()) {
		case 11: // Download and play
			if (this.audioCache != null) {
				// With a bound cache the request goes straight to it. Without one, the same
				// request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set to
				// true.
				this.audioCache.download(this.getCurrentUri(), false, true);
			} else {
				// Download file with intent
				Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				downloadIntent
						.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
								this.getCurrentUri());
				downloadIntent.putExtra(
						"com.calrera.lagurohanilirik.extra.AUTOPLAY", true);

				this.startService(downloadIntent);
			}

			break;
		case 12: // Download
			if (this.audioCache != null) {
				// Same as above but without autoplay; the intent path sends AUTOPLAY false.
				this.audioCache.download(this.getCurrentUri(), false, false);
			} else {
				// Download file with intent
				Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				downloadIntent
						.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
								this.getCurrentUri());
				downloadIntent.putExtra(
						"com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				this.startService(downloadIntent);
			}

			break;
		case 13: // Cancel download
			if (this.audioCache != null) {
				// Cancel is possible only through a bound cache; there is no intent path for it.
				this.audioCache.cancelDownload(this.getCurrentUri());
			}
			break;

		case 14: // Stream
			this.playTrack(PlayMode.STREAM);

			break;
		case 15: // Play

			this.playTrack(playMode);

			break;
		case 16: // Pause

			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}

			break;
		case 17: // Stop
			// Stop is sent only when the service holds this playlist.
			if (this.isCurrentTrackActive()) {
				this.startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}

			break;

		case 18: // Rewind

			if (this.isCurrentTrackActive()) {
				// Seeks the service to 0 and saves 0 for the playlist's current item, which may
				// differ from the shown track. The seek bar is reset only when the shown track is
				// the one playing.
				this.audioService.seekTo(0);

				if ((this.audioCache != null) && (this.playlist != null)) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					
					if (currentItem != null) {
						this.audioCache.setIndex(currentItem.getUri(), 0);
					}
				}

				if (this.getSeekBar() != null) {
					if (this.isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}

			break;
		case 19: // Delete
			if (this.audioCache != null) {
				this.audioCache.deleteAudio(this.getCurrentUri());
			} else {
				// Delete file in cache with intent
				Intent intent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DELETE",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
						this.getCurrentUri());

				this.startService(intent);
			}

			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Returns false when no cache is bound. Otherwise it returns true unless the file is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE or ERROR allow a new download.
	 */
	private boolean canDownload(String file) {
		boolean result = false;

		if (audioCache != null) {
			CacheStatus state = audioCache.getStatus(file);

			result = (state != CacheStatus.QUEUED)
					&& (state != CacheStatus.DOWNLOADING)
					&& (state != CacheStatus.DOWNLOADED)
					&& (state != CacheStatus.PLAYING);
		}

		return result;
	}

	/**
	 * True when the file is QUEUED or DOWNLOADING; used to offer the cancel entries.
	 */
	private boolean isQueued(String file) {
		boolean queued = false;

		if (audioCache != null) {
			CacheStatus state = audioCache.getStatus(file);

			queued = (state == CacheStatus.QUEUED)
					|| (state == CacheStatus.DOWNLOADING);
		}

		return queued;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12953);

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				statusView.setTextColor(ColorParser.parseColor("#fff2fe"));
			} catch (IllegalArgumentException e) {
				// An unparsable colour leaves the default text colour
			}
		}

		// Registering the buttons lets a long press open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up by class name only while the id is unset; a negative result falls back to
		// app_name below.
		if (this.titleResId == -1) {
			this.titleResId = ActionBarHelper.getTitleId(this,
					"com.calrera.lagurohanilirik.Podcast12953");
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ActionBarHelper.setupActionBar(supportActionBar, true,
					resourceLookup.getResourceId(this, "button_grid"));

			if (this.titleResId >= 0) {
				ActionBarHelper.setTitle(supportActionBar,
						ActionBarHelper.getTitle(this, this.titleResId));
			} else {
				ActionBarHelper.setTitle(supportActionBar,
						getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(),
					R.drawable.podcast12953_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB with alpha 0x7F, so the dark layer is about half opaque over the background
			// image.
			frostingView.setBackgroundColor(0x7F333333);
		}

		// The track index comes back from the saved bundle; onStart then loads it once the
		// playlist has been fetched.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");

			if ((this.playlist != null) && (this.trackIndex != -1)) {
				loadTrack(this.trackIndex);
			}
		}

		if ((this.playlist != null) && (this.trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast12953_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LifecycleHooks.onCreate(this);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// An uncached downloadable track offers download, cancel, stream, pause and stop; any
		// other track offers play, pause and stop. Rewind needs a seek position above zero, and
		// delete needs a cached file. Without a cache and a playlist, only the title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((this.audioCache != null) && (this.playlist != null)) {
				AudioItem track = this.playlist.getItem(this.trackIndex);

				if ((track != null) && (track.isDownloadable())
						&& (!audioCache.isCached(this.getCurrentUri()))) {
					if ((downloadsEnabled)
							&& (canDownload(this.getCurrentUri()))) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}

					if (isQueued(this.getCurrentUri())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					CacheStatus state = CacheStatus.NONE;

					String uri = this.getCurrentUri();

					if (audioCache != null) {
						state = audioCache.getStatus(uri);
					}

					// Stream is hidden while the file is already streaming, downloading,
					// downloaded, playing or paused.
					if ((state != CacheStatus.STREAMING)
							&& (state != CacheStatus.DOWNLOADING)
							&& (state != CacheStatus.DOWNLOADED)
							&& (state != CacheStatus.PLAYING)
							&& (state != CacheStatus.PAUSED)) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if ((isCurrentTrackPlaying())
							&& (this.audioService.isPlaying())) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if ((isCurrentTrackPlaying())
							&& ((this.audioService.isPlaying()) || (this.audioService
									.isPaused()))) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (this.audioService != null) {
						if ((!isCurrentTrackPlaying())
								|| (!this.audioService.isPlaying())) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}

						if ((isCurrentTrackPlaying())
								&& (this.audioService.isPlaying())) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}

						if ((isCurrentTrackPlaying())
								&& ((this.audioService.isPlaying()) || (this.audioService
										.isPaused()))) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else if ((!isCurrentTrackPlaying())
							|| (!this.audioService.isPlaying())) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				}

				if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}

				if (this.audioCache.isCached(this.getCurrentUri())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Dialog 0 is the one the cache connection shows while the cache file is not loaded.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so that updateGotoMenu, updateMenuItems and onPrepareOptionsMenu can toggle these
		// items later.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// The share text is the title, then artist, album and date in parentheses, then the track
		// URI.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");

					String subject = "";
					String defaultSubject = this.getTitle().toString();
					AudioItem track = null;

					String trackTitle = null;
					String trackCreator = null;
					String trackAlbum = null;
					String trackDate = null;

					if (this.playlist != null) {
						track = this.playlist.getItem(this.trackIndex);

						if (track != null) {
							trackTitle = track.getTitle();
							trackCreator = track.getArtist();
							trackAlbum = track.getAlbum();
							trackDate = track.getDate();

							boolean hasCreator = (trackCreator != null && trackCreator
									.length() > 0);
							boolean hasAlbum = (trackAlbum != null && trackAlbum
									.length() > 0);
							boolean hasDate = (trackDate != null && trackDate
									.length() > 0);

							// For example, with artist A, album B and no date, title T becomes "T
							// (A, B)"; with only a date, it becomes "T (" followed by the
							// formatted date and ")".
							if ((hasCreator) || (hasAlbum) || (hasDate)) {
								trackTitle += " (";

								if (hasCreator) {
									trackTitle += trackCreator;

									if (hasAlbum) {
										trackTitle += ", " + trackAlbum;
									}

									if (hasDate) {
										Date dt = DateParser.parse(trackDate);

										if (dt != null) {
											trackTitle += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	dt.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									trackTitle += trackAlbum;

									if (hasDate) {
										Date dt = DateParser.parse(trackDate);

										if (dt != null) {
											trackTitle += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	dt.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate) {
									Date dt = DateParser.parse(trackDate);

									if (dt != null) {
										trackTitle += DateUtils
												.formatDateTime(
														this,
														dt.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								trackTitle += ")";
							}

							// The URI follows the title after a single space.
							subject = trackTitle + " ";

							if (track != null) {
								subject += track.getUri();
							}
						}
					} else {
						// With no playlist, the activity title is used as the subject.
						subject = defaultSubject;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					shareIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									getString(
											R.string.listening_to,
											new Object[] { subject }));

					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Adds the menu entries shared across screens after this screen's own items.
		ActionBarHelper.inflateCommonMenu(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHooks.onDestroy(this);

		// Stops the progress timer before the activity is torn down.
		pauseTimer();

		super.onDestroy();

		// Drops the drawables from the image view and releases the view reference.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Takes the playlist manager's current playlist when it has one, and loads TRACK_INDEX if
		// given; -1 leaves the shown track as it is.
		if (intent != null) {
			this.setIntent(intent);

			Playlist newPlaylist = Podcast12953_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				this.loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.isCurrentTrackActive()) {
				this.startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}

			break;
		case R.id.preferences:
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			break;
		case R.id.download:
			if (this.audioCache != null) {
				this.audioCache.download(this.getCurrentUri(), false, false);
			} else {
				// Download file with intent
				Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				downloadIntent
						.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
								this.getCurrentUri());
				downloadIntent.putExtra(
						"com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				this.startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			if (this.audioCache != null) {
				this.audioCache.cancelDownload(this.getCurrentUri());
			}
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				int currentTrack = this.playlist.getCurrentIndex();

				// -1 from getCurrentIndex means the playlist has no current track.
				if (currentTrack != -1) {
					this.loadTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.rewind:
			if (this.isCurrentTrackActive()) {
				this.audioService.seekTo(0);

				if ((this.audioCache != null) && (this.playlist != null)) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCache.setIndex(currentItem.getUri(), 0);
					}
				}

				if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			break;
		case R.id.delete:
			if (this.audioCache != null) {
				this.audioCache.deleteAudio(this.getCurrentUri());
			} else {
				// Delete file in cache with intent
				Intent intent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DELETE",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
						this.getCurrentUri());

				this.startService(intent);
			}
			break;
		default:
			handled = ActionBarHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}

		return handled;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared. Unlike updateMenuItems, cancel here uses
		// isQueued, so it also shows for QUEUED.
		if (this.gotoTrackItem != null) {
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean activeTrack = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());

				int audioIndex = this.playlist.getCurrentIndex();

				this.gotoTrackItem.setVisible((activeTrack)
						&& (audioIndex != -1) && (audioIndex != this.trackIndex));
			} else {
				this.gotoTrackItem.setVisible(false);
			}
		}

		// The download items also depend on downloadsEnabled here; with it off, all three are
		// hidden.
		if ((downloadsEnabled) && (this.audioCache != null)
				&& (this.playlist != null)) {
			String filename = this.getCurrentUri();
			AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
			boolean downloadable = (currentTrack != null)
					&& (currentTrack.isDownloadable())
					&& (!this.audioCache.isCached(filename));

			if (this.downloadItem != null) {
				this.downloadItem.setVisible((downloadable)
						&& (this.canDownload(filename)));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible((downloadable)
						&& (this.isQueued(filename)));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible((currentTrack != null) && (currentTrack.isDownloadable())
						&& (this.audioCache.isCached(this.getCurrentUri())));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back as the track to show.
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHooks.onStart(this);

		// The playlist comes from the playlist manager only when none is held yet.
		if (this.playlist == null) {
			this.playlist = Podcast12953_PlaylistManager.getCurrentPlaylist();
			Playlist newPlaylist = Podcast12953_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}
		}

		// A track is loaded from trackIndex if set, otherwise from the launching intent's
		// TRACK_INDEX.
		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();

				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						this.loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies on return to this
		// screen.
		this.playMode = PodcastPreferences.getPlayMode(this);

		// Bind to audio service
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;

			Intent audioIntent = new Intent(
					"com.calrera.lagurohanilirik.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);

			audioIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to audio cache service
		if ((!this.cacheBound) && (!this.cacheBinding)) {
			this.cacheBinding = true;

			Intent cacheIntent = new Intent(
					"com.calrera.lagurohanilirik.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);

			bindService(cacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping registrations paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new Podcast12953_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.fileDownloaderReceiver = new Podcast12953_Episode$FileDownloaderReceiver(this);

			if (this.fileDownloaderReceiver != null) {
				this.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.cacheReceiver = new Podcast12953_Episode$AudioCacheServiceReceiver(this);

			if (this.cacheReceiver != null) {
				this.registerReceiver(this.cacheReceiver, filter);
			}
		}

		// Returns at once while no service is bound; the service connection calls it again on
		// connect.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		// The cache is saved under the file name this podcast selects. Without a bound cache, the
		// save is sent to the service as an intent.
		super.onStop();
		
		if (audioCache != null) {
			audioCache.saveCache("Podcast12953_cache.dat");
		} else {
			Intent cacheIntent = new Intent(
					"com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE",
					null, this.getApplicationContext(), AudioCacheService.class);
			
			cacheIntent.putExtra(
					"com.calrera.lagurohanilirik.extra.FILENAME",
					"Podcast12953_cache.dat");
			
			this.startService(cacheIntent);
		}

		// Unbind from services
		if (this.serviceBound || this.serviceBinding) {
			unbindService(audioServiceConnection);
			
			this.serviceBound = false;
			this.serviceBinding = false;
			this.audioService = null;
		}

		if (this.cacheBound || this.cacheBinding) {
			unbindService(cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.audioCache = null;
		}
		
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			this.unregisterReceiver(this.fileDownloaderReceiver);
			
			this.fileDownloaderReceiver = null;
		}
		
		if (this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			
			this.cacheReceiver = null;
		}
		
		// View references are dropped so that getSeekBar and setStatusText find the views again
		// after the next start.
		this.statusText = null;
		this.seekBar = null;

		LifecycleHooks.onStop(this);
	}

	/** Play button: plays the shown track in the chosen play mode. */
	private static class PlayClickListener implements View.OnClickListener {
		private final Podcast12953_Episode episode;

		PlayClickListener(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.playTrack(episode.playMode);
		}
	}

	/** Pause button. */
	private static class PauseClickListener implements View.OnClickListener {
		private final Podcast12953_Episode episode;

		PauseClickListener(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/** Holds the bound AudioService and brings the player controls up to date. */
	private static class AudioServiceConnection implements ServiceConnection {
		private final Podcast12953_Episode episode;

		AudioServiceConnection(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Marks the bind as finished, takes the service from its binder, and brings the seek
			// bar and buttons up to date.
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
			episode.syncPlayerUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the service so that every guard in the activity treats playback as
			// unavailable.
			episode.serviceBound = false;
			episode.serviceBinding = false;
			episode.audioService = null;
		}
	}

	/**
	 * Holds the bound AudioCacheService and selects this podcast's cache file, which onStop saves.
	 * Until that file is loaded the error dialog is shown.
	 */
	private static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12953_Episode episode;

		AudioCacheServiceConnection(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCache = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
			// Selects this podcast's file. If it is not loaded yet, cacheFlag is set and dialog 0
			// shown; otherwise the UI syncs with the cached positions.
			if (episode.audioCache != null) {
				episode.audioCache.select("Podcast12953_cache.dat");
				if (!episode.audioCache.isLoaded()) {
					episode.cacheFlag = true;
					episode.showDialog(0);
				} else {
					episode.cacheFlag = false;
					episode.syncPlayerUi();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache is gone, so menu updates hide the download items until it reconnects.
			episode.cacheBound = false;
			episode.cacheBinding = false;
			episode.audioCache = null;
		}
	}

	/** Timer tick, off the UI thread: shows the current time once playback runs. */
	private static class ProgressTickListener implements Runnable {
		private final Podcast12953_Episode episode;

		ProgressTickListener(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Only un-hides the time view; ProgressRunnable and the receivers set the time text
			// itself.
			episode.handler.post(new Runnable() {
				@Override
				public void run() {
					if (episode.currentTimeText != null && episode.currentTimeText.getVisibility() == View.GONE) {
						episode.currentTimeText.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/** Moves the seek bar and the time with the player, every second while it plays. */
	private static class ProgressRunnable implements Runnable {
		private final Podcast12953_Episode episode;

		ProgressRunnable(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Stops rescheduling once the service is gone, the seek bar was cleared, or playback
			// stopped. A negative position skips one update but keeps the loop going.
			if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying()) {
				int position = episode.audioService.getPosition();
				if (position >= 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(FormatUtils.formatMillis(position));
				}
				episode.seekBar.postDelayed(this, 1000L);
			}
		}
	}

	/** Seeks the player to where the user drags the seek bar. */
	private static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12953_Episode episode;

		SeekChangeListener(Podcast12953_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. The update loop's own setProgress calls arrive with fromUser
			// false, so they never send a seek back.
			if (fromUser && episode.audioService != null) {
				episode.audioService.seekTo(progress);
				episode.setCurrentTimeText(FormatUtils.formatMillis(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the update loop so it does not move the thumb during a drag.
			episode.seekBar.removeCallbacks(episode.progressRunnable);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks to the drop point and restarts the loop, but only while the service is
			// playing.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.audioService.seekTo(seekBar.getProgress());
				episode.seekBar.post(episode.progressRunnable);
			}
		}
	}
}
