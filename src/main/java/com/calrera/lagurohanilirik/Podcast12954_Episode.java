/*
 * Shows one episode of the current playlist and controls its playback and download through
 * AudioService and AudioCacheService. onStart loads the playlist, draws the track with showTrack,
 * binds both services and registers the three broadcast receivers. onStop saves the cache file,
 * unbinds and unregisters, so audioService and audioCache are null outside a bound period and
 * nearly every method checks them. trackIndex and playlist select the shown item, and
 * getCurrentFile derives its URI, which the receivers compare with incoming broadcasts.
 * startPlayback chooses between direct play, cached play, streaming and a download that plays when
 * done, while showTrack, updateSeekBar and updateMenuItems keep the views in step.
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

public class Podcast12954_Episode extends SherlockActivity {
	/**
	 * When false, onCreateOptionsMenu removes the share item; when true, it fills the share
	 * provider with a text about the shown track.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so it gates the download entries of both the context menu and the options menu for
	 * every instance.
	 */
	private static boolean downloadEnabled = true;
	private static ResourceLookup resourceLookup = new ResourceLookup();

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	ProgressBar downloadProgress;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * -1 means no track is shown; getCurrentFile then returns "" and the receivers ignore every
	 * URI-keyed broadcast. The value survives recreation under the "Track" key.
	 */
	int trackIndex = -1;
	Playlist playlist;
	PlayMode playerType = PlayMode.STREAM;
	/**
	 * Created with the activity, so its runnables run on the thread that built it; the progress
	 * timer callback and the delayed status reset post through it.
	 */
	final Handler uiHandler = new Handler();
	AudioService audioService;
	/**
	 * serviceBinding is set before each bindService and cleared by the connection. Together with
	 * serviceBound, it stops onStart from binding twice and lets onStop unbind a bind that is
	 * still pending.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	private Podcast12954_Episode$AudioServiceReceiver serviceReceiver;
	AudioCacheService audioCache;
	boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * True when the cache connection found the cache not yet loaded and showed dialog 0.
	 */
	boolean cacheLoaded;
	private Podcast12954_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast12954_Episode$AudioCacheServiceReceiver cacheReceiver;

	private PlayClickListener playListener = new PlayClickListener(
			Podcast12954_Episode.this);
	private PauseClickListener pauseListener = new PauseClickListener(
			Podcast12954_Episode.this);

	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Example: a cache status of DOWNLOADED is returned as it is, while NONE or an unbound cache
	 * yields defaultStatus, so a playing cached file shows its cache status instead of PLAYING.
	 */
	final CacheStatus resolveState(final String path,
			final CacheStatus defaultStatus) {
		final CacheStatus state = (audioCache != null) ? audioCache
				.getStatus(path) : CacheStatus.NONE;
		return (state == CacheStatus.NONE) ? defaultStatus : state;
	}

	private ServiceConnection serviceConnection = new AudioServiceConnection(
			Podcast12954_Episode.this);

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(
			Podcast12954_Episode.this);
	private ProgressTimer progressTimer = new ProgressTimer(
			new ProgressTimerCallback(Podcast12954_Episode.this));

	Runnable progressUpdater = new ProgressUpdater(Podcast12954_Episode.this);

	/**
	 * Sets trackIndex first, because getCurrentFile and the later steps read it. It then fills the
	 * text views, status, seek bar and menus, and finally brings the buttons and timer in line
	 * with the service's player state. An index with no item leaves everything unchanged.
	 */
	void showTrack(final int index) {
		if (playlist == null)
			return;

		final AudioItem item = playlist.getItem(index);

		if (item == null)
			return;

		trackIndex = index;
		final String artist = "";
		final String title = item.getTitle();
		final String description = item.getDescription();
		final String date;

		// A parsable date becomes a relative span to now at minute resolution, with abbreviated
		// units and month; an unparsable one is shown raw, and a missing one hides the view.
		if (item.getDate() != null && item.getDate().length() > 0) {
			final Date parsed = DateParser.parse(item.getDate());

			if (parsed == null) {
				date = item.getDate();
			} else {
				final Date now = new Date();
				date = DateUtils.getRelativeTimeSpanString(
						parsed.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
		} else {
			date = "";
		}

		final TextView titleTextView = (TextView) findViewById(R.id.title_text);

		if (titleTextView != null)
			titleTextView.setText(title);

		final TextView trackTextView = (TextView) findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The number is shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
			// x_of_y string.
			final String trackText = getString(R.string.x_of_y,
					(trackIndex + 1), playlist.size());

			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		final TextView dateTextView = (TextView) findViewById(R.id.date_text);

		if (date != null && date.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		final TextView descTextView = (TextView) findViewById(R.id.description_text);

		if (descTextView != null) {
			if (description != null) {
				descTextView.setText(description);
			} else {
				descTextView.setText(getString(R.string.no_description));
			}
		}

		final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = (View) findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		// artist is the empty constant, so this branch always hides the three artist views.
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		refreshStatus(item.getUri());

		// The item's duration is in seconds while the seek bar counts milliseconds, so 95 gives a
		// max of 95000. With no duration the previous max stays.
		if (item.getDuration() > 0) {
			setTotalTime(FormatUtils.formatSeconds(item.getDuration()));

			if (getSeekBar() != null)
				seekBar.setMax(item.getDuration() * 1000);
		}
		// Runs after the max is set, because the seek bar clamps progress to its max and a saved
		// position beyond the old max would be cut.
		restoreProgress(item.getUri());

		updateStopMenuItem();
		updateMenuItems();

		// Applies the same per-state handling as onPlayerStateChanged to the service's current
		// state when the track is drawn.
		if (audioService != null) {
			updatePlaybackButtons(audioService.isPlaying());
			final PlayerState playerState = audioService.getState();

			if (playerState == PlayerState.Playing) {
				updateSeekBar();
				startTimer();

				setStatus(resolveState(getCurrentFile(), CacheStatus.PLAYING));
			} else if (playerState == PlayerState.Paused) {
				pauseTimer();

				setStatus(CacheStatus.PAUSED);
			} else if (playerState == PlayerState.Stopped) {
				resetProgress();
				startTimer();

				setStatus(resolveState(getCurrentFile(), CacheStatus.STOPPED));
			} else if (playerState == PlayerState.Preparing) {
				startTimer();

				if (playlist != null) {
					final AudioItem current = playlist.getItem(trackIndex);

					if (current != null) {
						if (current.isDownloadable() && (audioCache == null || !audioCache.isCached(current.getUri())))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		final String category = "Podcast ("
				+ ActionBarHelper.getTitle(Podcast12954_Episode.this,
						iconResId) + ")";
	}

	/**
	 * Stays -1 until onCreate looks up the title resource; later it is passed to
	 * ActionBarHelper.getTitle.
	 */
	int iconResId = -1;

	/**
	 * startService delivers the intent's action on every call, but binding happens only once.
	 * Until the connection arrives, it is onServiceConnected, not this method, that calls
	 * updateSeekBar.
	 */
	void startPlaybackService(final Intent launchIntent) {
		startService(launchIntent);

		if (!serviceBound) {
			serviceBinding = true;

			bindService(launchIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds nothing when an item with this id already exists, so the menu holds at most one entry
	 * per id.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id,
			final int text) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, text);
	}

	/**
	 * The bar stays visible only while progress is below max: 40 of 100 shows it, and 100 of 100
	 * hides it.
	 */
	final void setDownloadProgress(final int progress, final int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Playing resyncs the seek bar and runs the timer, Paused stops the timer, and Stopped resets
	 * the time to 0:00. Preparing shows buffering only for a downloadable file that is not yet in
	 * the cache.
	 */
	final void onPlayerStateChanged(final PlayerState state) {
		updatePlaybackButtons(state == PlayerState.Playing);

		if (state == PlayerState.Playing) {
			updateSeekBar();
			startTimer();

			setStatus(resolveState(getCurrentFile(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			pauseTimer();

			setStatus(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			resetProgress();
			startTimer();

			setStatus(resolveState(getCurrentFile(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			startTimer();

			if (playlist != null) {
				final AudioItem current = playlist.getItem(trackIndex);

				if (current != null) {
					if (current.isDownloadable() && (audioCache == null || !audioCache.isCached(current.getUri())))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// Stores the status in the cache, with the current playback position when known.
	final void updateCacheStatus(final String fromUri, final CacheStatus status) {
		if (fromUri != null && audioCache != null && playlist != null) {
			int seekTo = -1;

			if (audioService != null && fromUri.equals(audioService.getCurrentItem().getUri()))
				seekTo = audioService.getPosition();

			// -1 means no service is bound or it is on another item; a position of 0 is still
			// saved as progress.
			if (seekTo != -1)
				audioCache.setIndexAndStatus(fromUri, seekTo, status);
			else
				audioCache.setStatus(fromUri, status);
		}
	}

	final void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * STOPPED and READY clear the line instead of showing a label; this is how the delayed reset
	 * after a deletion empties it.
	 */
	void setStatus(final CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(Podcast12954_Episode.this));
		}
	}

	/**
	 * Requires a valid trackIndex and first hands the playlist to a bound service. Live streams
	 * and local files play at once. A downloadable, non-external item plays from the cache when
	 * cached, streams when playType is STREAM, and otherwise starts a download that plays when it
	 * ends. Any other item does nothing.
	 */
	void startPlayback(final PlayMode playType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.updatePlaylist();
			audioService.setCacheEnabled(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);

		if (item == null)
			return;

		if (item.isLiveStream() || item.isLocal()) {
			final Intent startIntent = new Intent(
					"com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			startIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
			startIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			// The seek bar position becomes the start point and is also stored in the cache, so
			// playback resumes where the bar shows.
			final int index = getSeekPosition();
			startIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", index);

			if (audioCache != null)
				audioCache.setIndex(item.getUri(), index);

			setStatus(CacheStatus.PLAYING);

			startPlaybackService(startIntent);
		} else if (!item.isExternalLink() && item.isDownloadable()) {
			if (audioCache != null) {
				if (audioCache.isCached(item.getUri())) {
					final Intent startIntent = new Intent(
							"com.calrera.lagurohanilirik.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					startIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX",
							trackIndex);
					startIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

					final int index = getSeekPosition();
					startIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", index);
					audioCache.setIndex(item.getUri(), index);

					// If the service is already streaming this same file, the label stays
					// STREAMING even though the cache now holds the file.
					if (audioService != null
							&& isCurrentFile(audioService
									.getCurrentItem().getUri())
							&& audioService.isStreaming()) {
						setStatus(CacheStatus.STREAMING);
					} else {
						setStatus(CacheStatus.PLAYING);
					}

					startPlaybackService(startIntent);
				} else {
					final PlayMode playerType = playType;

					if (playerType == PlayMode.STREAM) {
						final Intent intent = new Intent(
								"com.calrera.lagurohanilirik.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);

						intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						final int index = getSeekPosition();
						intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", index);
						audioCache.setIndex(item.getUri(), index);

						// This is the reverse case: the label is PLAYING only when the service is
						// already playing this file from the cache.
						if (audioService != null
								&& isCurrentFile(audioService
										.getCurrentItem().getUri())
								&& audioService.isPlayingCached()) {
							setStatus(CacheStatus.PLAYING);
						} else {
							setStatus(CacheStatus.STREAMING);
						}

						startPlaybackService(intent);
					} else if (canDownload(item.getUri())) {
						final String fromUri = item.getUri();

						if (fromUri != null && fromUri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCache.setIndex(item.getUri(),
										getSeekPosition());

								// Uses the same arguments as the download-and-play menu item, and
								// the cache receiver's AUTOPLAY branch then starts playback. A
								// false result shows a toast.
								final boolean result = audioCache
										.download(fromUri, false, true);

								if (!result)
									Toast.makeText(
											Podcast12954_Episode.this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										Podcast12954_Episode.this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				Toast.makeText(Podcast12954_Episode.this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	final void pauseTimer() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}

	/**
	 * Does nothing while currentTimeText is null; that field is only looked up by setCurrentTime.
	 */
	final void startTimer() {
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING do not; without a bound cache the answer is false.
	 */
	private boolean canDownload(final String path) {
		boolean canDownload = false;

		if (audioCache != null) {
			final CacheStatus status = audioCache.getStatus(path);
			canDownload = (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
		}

		return canDownload;
	}

	/**
	 * Compares playlists only; it checks neither the track index nor whether the service is
	 * actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(final String path) {
		boolean isQueued = false;

		if (audioCache != null) {
			final CacheStatus status = audioCache.getStatus(path);
			isQueued = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}

		return isQueued;
	}

	final boolean isCurrentFile(final String fromUri) {
		return (fromUri != null && fromUri.length() > 0 && fromUri
				.equals(getCurrentFile()));
	}

	/**
	 * Adds the track index to the playlist check, still without looking at the play state.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Sends PAUSE only when the service is on the shown track of this playlist, and marks the file
	 * PAUSED in the cache first.
	 */
	final void pausePlayback() {
		boolean pause = isServicePlayingPlaylist();

		if (pause) {
			pause = (audioService.getTrackIndex() == trackIndex);
		}

		if (pause) {
			if (audioCache != null)
				audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);

			final Intent pauseIntent = new Intent(
					"com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);

			startService(pauseIntent);
		}
	}

	final void setStatusText(final String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(text);
	}

	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	final void refreshStatus(final String fromUri) {
		if (audioCache != null)
			setStatus(audioCache.getStatus(fromUri));
	}

	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);

		finish();
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentFile() {
		final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Without a bound cache, download and
	 * delete fall back to intents started on AudioCacheService, while cancel then does nothing.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		switch (item.getItemId()) {
		case 15: { // play
			startPlayback(playerType);

			break;
		}

		case 14: { // stream
			startPlayback(PlayMode.STREAM);

			break;
		}

		case 12: { // download
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false, false);
			} else {
				final Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}

			break;
		}

		case 11: { // download and play
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false, true);
			} else {
				final Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}

			break;
		}

		case 13: { // cancel download
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentFile());

			break;
		}

		case 19: { // delete
			if (audioCache != null) {
				audioCache.deleteAudio(getCurrentFile());
			} else {
				final Intent deleteIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}

			break;
		}

		case 17: { // stop
			if (isServicePlayingPlaylist()) {
				final Intent stopIntent = new Intent(
						"com.calrera.lagurohanilirik.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}

			break;
		}

		case 18: { // rewind
			if (isServicePlayingPlaylist()) {
				// Rewinds the service and stores 0 for the playlist's current item, which can
				// differ from the shown track. The seek bar is reset only if the shown track is
				// the one playing.
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					final AudioItem audioItem = playlist
							.getCurrentItem();

					if (audioItem != null) {
						audioCache.setIndex(
								audioItem.getUri(), 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			break;
		}

		case 16: { // pause
			final boolean pause = isCurrentTrackPlaying();

			if (pause)
				pausePlayback();

			break;
		}

		default: {
			return super.onContextItemSelected(item);
		}
		}

		return true;
	}

	/**
	 * Wires the views: the play and pause buttons and the buttons view get click listeners and are
	 * registered to open the context menu on a long press.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12954);

		final TextView nowPlaying = (TextView) findViewById(R.id.status_text);

		if (nowPlaying != null) {
			try {
				// An unparsable colour leaves the default text colour in place.
				nowPlaying.setTextColor(ColorParser.parseColor("#fff2fe"));
			} catch (final IllegalArgumentException e) {
				// keep the default text colour
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playListener);

			this.registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);

			this.registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			this.registerForContextMenu(buttonsView);

		// Looked up only while still -1, keyed by this podcast's class name string.
		if (iconResId == -1)
			iconResId = ActionBarHelper.getTitleId(this,
			"com.calrera.lagurohanilirik.Podcast12954");

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true,
					resourceLookup.getResourceId(this, "button_grid"));

			if (iconResId >= 0) {
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getTitle(this, iconResId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(),
					R.drawable.podcast12954_background_image);

		final View backgroundFrosting = (View) findViewById(R.id.background_frosting);

		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(2134061875);
		}

		// The restored index is drawn by onStart once it has loaded the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			final Intent startIntent = getIntent();

			if (startIntent != null) {
				final int trackIndex = startIntent.getIntExtra(
						"TRACK_INDEX", -1);

				playlist = Podcast12954_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LifecycleHooks.onCreate(this);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The menu is built only with a bound cache and a playlist. A downloadable file not yet cached
	 * offers download, cancel, stream, pause and stop as its state allows, and any other item
	 * offers play, pause and stop from the service's state. Rewind appears once the seek bar has
	 * moved, and delete once the file is cached.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isDownloadable()
					&& !audioCache.isCached(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);

				final String currentFile = getCurrentFile();
				CacheStatus state = CacheStatus.NONE;

				if (audioCache != null)
					state = audioCache.getStatus(currentFile);

				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				final boolean canStream = (state != CacheStatus.STREAMING
						&& state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED
						&& state != CacheStatus.PLAYING && state != CacheStatus.PAUSED);

				if (canStream)
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
			} else if (audioService != null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
			} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15,
						R.string.audio_context_menu_play);
			}

			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);

			if (audioCache.isCached(getCurrentFile()))
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 0 is shown by the cache connection while the cache is not loaded.
		case 0: {
			return DialogFactory.create(Podcast12954_Episode.this);
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept for updateMenuItems, onPrepareOptionsMenu and
		// updateStopMenuItem, which toggle their visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");

					String trackInfo = "";
					final String title = getTitle().toString();

					if (playlist != null) {
						final AudioItem item2 = playlist
								.getItem(trackIndex);

						if (item2 != null) {
							final String itemTitle = item2.getTitle();
							final String album = item2.getAlbum();
							final String year = item2.getYear();
							final String date = item2.getDate();
							final boolean hasAlbum = album != null
									&& album.length() > 0;
							final boolean hasYear = year != null
									&& year.length() > 0;
							final boolean hasDate = date != null
									&& date.length() > 0;

							// Example: title T with album A and year Y gives "T (A, Y)" followed
							// by a space and the item's URI; with none of the three, only "T" and
							// the URI remain. Without a playlist, the activity title is shared.
							if (hasAlbum || hasYear || hasDate) {
								trackInfo = itemTitle + " (";

								if (hasAlbum) {
									trackInfo += album;

									if (hasYear)
										trackInfo += ", " + year;

									if (hasDate) {
										final Date formatted = DateParser
												.parse(date);

										if (formatted != null)
											trackInfo += ", "
													+ DateUtils.formatDateTime(
															this,
															formatted.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
									}
								} else if (hasYear) {
									trackInfo += year;

									if (hasDate) {
										final Date formatted = DateParser
												.parse(date);

										if (formatted != null)
											trackInfo += ", "
													+ DateUtils.formatDateTime(
															this,
															formatted.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
									}
								} else if (hasDate) {
									final Date formatted = DateParser
											.parse(date);

									if (formatted != null)
										trackInfo += DateUtils.formatDateTime(
												this, formatted.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
								}

								trackInfo += ")";
							} else {
								trackInfo = itemTitle;
							}

							trackInfo += " " + item2.getUri();
						}
					} else {
						trackInfo = title;
					}

					final Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, trackInfo));

					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		pauseTimer();

		LifecycleHooks.onDestroy(this);

		super.onDestroy();

		// Drops both drawables and the field once the activity is destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);

			backgroundImage.setBackgroundDrawable(null);

			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// The manager's playlist replaces the current one only when it is non-null, and a
		// TRACK_INDEX of -1 keeps the shown track.
		if (intent != null) {
			setIntent(intent);

			final Playlist currentPlaylist = Podcast12954_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			final int trackIndex = intent
					.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null) {
				final int currentTrack = playlist.getCurrentIndex();

				// -1 means the playlist has no current track.
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(Podcast12954_Episode.this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast12954_Episode.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return true;
		}

		case R.id.preferences: {
			final Intent intent = new Intent(Podcast12954_Episode.this,
					PodcastPreferences.class);
			startActivity(intent);

			return true;
		}

		case R.id.stop: {
			if (isServicePlayingPlaylist()) {
				final Intent stopIntent = new Intent(
						"com.calrera.lagurohanilirik.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}

			return true;
		}

		case R.id.rewind: {
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					final AudioItem audioItem = playlist
							.getCurrentItem();

					if (audioItem != null)
						audioCache.setIndex(
								audioItem.getUri(), 0);
				}

				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			return true;
		}

		case R.id.download: {
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false,
						false);
			} else {
				final Intent downloadIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}

			return true;
		}

		case R.id.cancel_download: {
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFile());
			}

			return true;
		}

		case R.id.delete: {
			if (audioCache != null) {
				audioCache.deleteAudio(getCurrentFile());
			} else {
				final Intent deleteIntent = new Intent(
						"com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}

			return true;
		}

		default: {
			final boolean loginLogoutHandled = ActionBarHelper.handleMenuItem(this,
					item);

			// Items not handled here go to ActionBarHelper and then to the superclass.
			if (!loginLogoutHandled)
				return super.onOptionsItemSelected(item);
			else
				return true;
		}
		}
	}

	@Override
	protected void onPause() {
		LifecycleHooks.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isCurrent = playlist
						.isSamePlaylist(audioService.getPlaylist());
				final int playlistPosition = playlist.getCurrentIndex();
				// Goto appears only when the service holds this playlist and the playlist's
				// current track exists and differs from the shown one.
				final boolean canShowGoto = (isCurrent
						&& playlistPosition != -1 && playlistPosition != trackIndex);

				gotoCurrentTrackItem.setVisible(canShowGoto);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Without the download switch, a bound cache or a playlist, all three download items are
		// hidden.
		if (!downloadEnabled || audioCache == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			final String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);

			final boolean canCache = (item != null && item.isDownloadable() && !audioCache
					.isCached(currentFile));

			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel here also shows for QUEUED files.
				cancelDownloadItem.setVisible(canCache
						&& isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable()
						&& audioCache.isCached(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate from the saved state.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Runs in this order: playlist and track first, then the play mode from preferences, then the
	 * binds, the receivers and a seek bar sync. The sync returns early until audioService is set,
	 * and the connection repeats it on connect.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHooks.onStart(this);

		if (playlist == null) {
			playlist = Podcast12954_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast12954_PlaylistManager.getCurrentPlaylist();
			final Playlist currentPlaylist = playlist;
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent startIntent = getIntent();

				if (startIntent != null) {
					final int trackIndex = startIntent.getIntExtra(
							"TRACK_INDEX", -1);

					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// This mode is what the play button and context item 15 pass to startPlayback.
		playerType = PodcastPreferences.getPlayMode(this);

		// The service is bound with the START action and player type 2; serviceBinding blocks a
		// second bind until onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent(
					"com.calrera.lagurohanilirik.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent serviceIntent = new Intent(
					"com.calrera.lagurohanilirik.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and is unregistered and nulled in onStop, so
		// the null check decides whether to register.
		if (serviceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new Podcast12954_Episode$AudioServiceReceiver(
					Podcast12954_Episode.this);

			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}

		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new Podcast12954_Episode$FileDownloaderReceiver(
					Podcast12954_Episode.this);

			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, intentFilter);
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast12954_Episode$AudioCacheServiceReceiver(
					Podcast12954_Episode.this);

			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * Saves this podcast's cache file, directly or through a SAVE_CACHE intent when unbound. It
	 * then unbinds, unregisters and clears the cached view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			audioCache.saveCache("Podcast12954_cache.dat");
		} else {
			final Intent saveIntent = new Intent(
					"com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME",
					"Podcast12954_cache.dat");

			startService(saveIntent);
		}

		// Unbinds also while a bind is pending. The references are cleared here because
		// onServiceDisconnected is not called for an explicit unbind.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropped so that the next start looks the views up again.
		statusText = null;
		seekBar = null;

		LifecycleHooks.onStop(this);
	}

	final void restoreProgress(final String path) {
		if (audioCache != null) {
			final int index = audioCache.getIndex(path);

			// Only a saved position above 0 is shown; 0 or a missing entry leaves the bar as it
			// was.
			if (index > 0 && getSeekBar() != null) {
				seekBar.setProgress(index);
				setCurrentTime(FormatUtils.formatMillis(index));
			}
		}
	}

	/**
	 * Toggles the goto-current-track item: it is visible when the service holds this playlist and
	 * the playlist's current track is not the shown one. The menu is invalidated only when
	 * visibility changes.
	 */
	final void updateStopMenuItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean shown = gotoCurrentTrackItem.isVisible();

			final boolean show = (this.audioService != null
					&& trackIndex != -1 && isServicePlayingPlaylist() && (playlist == null || playlist
					.getCurrentIndex() != trackIndex));

			final Playlist currentPlaylist = playlist;
			final AudioService currentService = audioService;

			if (shown != show) {
				gotoCurrentTrackItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu, except that cancel shows only for
	 * DOWNLOADING. invalidateOptionsMenu runs only when an item actually changed, and the
	 * receivers call this method on every progress broadcast.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;

		if (audioCache != null && playlist != null) {
			final String currentFile = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean canCache = (audioItem != null
					&& audioItem.isDownloadable() && !audioCache
					.isCached(currentFile));

			if (downloadItem != null) {
				final boolean isVisible = downloadItem.isVisible();

				if (canCache && canDownload(currentFile)) {

					if (!isVisible) {
						downloadItem.setVisible(true);
						invalidate = true;
					}
				} else {
					if (isVisible) {
						downloadItem.setVisible(false);
						invalidate = true;
					}
				}
			}

			if (cancelDownloadItem != null) {
				final boolean isVisible = cancelDownloadItem.isVisible();

				if (canCache && audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING) {

					if (!isVisible) {
						cancelDownloadItem.setVisible(true);
						invalidate = true;
					}
				} else {
					if (isVisible) {
						cancelDownloadItem.setVisible(false);
						invalidate = true;
					}
				}
			}

			if (deleteItem != null) {
				final boolean isVisible = deleteItem.isVisible();

				if (audioItem != null && audioItem.isDownloadable()
						&& audioCache.isCached(getCurrentFile())) {
					if (!isVisible) {
						deleteItem.setVisible(true);
						invalidate = true;
					}
				} else {
					if (isVisible) {
						deleteItem.setVisible(false);
						invalidate = true;
					}
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(final String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up anew on each call and returns before any change while the service is
	 * unbound. With the service prepared on this playlist and track, the bar takes the service's
	 * duration and position, and the updater is scheduled one second out if playing. Otherwise the
	 * bar shows the position saved in the cache.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
			return;

		boolean onSameTrack = false;

		if (playlist != null)
			onSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());

		if (onSameTrack)
			onSameTrack = (audioService.getTrackIndex() == trackIndex);

		if (audioService.isPrepared() && onSameTrack) {
			seekBar.setMax(audioService.getDuration());

			final int progress = audioService.getPosition();

			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatMillis(progress));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			final int duration = audioService.getDuration();

			if (duration > 0) {
				setTotalTime(FormatUtils.formatMillis(duration));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			final AudioItem item = (playlist != null) ? playlist
					.getItem(trackIndex) : null;

			if (audioCache != null && item != null) {
				final int index = audioCache.getIndex(item.getUri());

				if (index > 0) {
					seekBar.setProgress(index);
					setCurrentTime(FormatUtils.formatMillis(index));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without a cache or an item, only the bar resets; the time text keeps its value.
				seekBar.setProgress(0);
			}
		}

		// A new listener replaces the previous one on every sync.
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(
				Podcast12954_Episode.this));

		boolean playing = false;

		if (audioService != null) {
			playing = (audioService.isPlaying() && onSameTrack);
		}

		updatePlaybackButtons(playing);
	}

	/**
	 * The buttons view's click follows the shown button: while playing, a tap pauses; otherwise it
	 * plays.
	 */
	final void updatePlaybackButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Play button: plays the shown track in the play mode of the preferences.
	 */
	static class PlayClickListener implements View.OnClickListener {
		final Podcast12954_Episode episode;

		PlayClickListener(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(final View v) {
			episode.startPlayback(episode.playerType);
		}
	}

	/**
	 * Pause button.
	 */
	static class PauseClickListener implements View.OnClickListener {
		final Podcast12954_Episode episode;

		PauseClickListener(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(final View v) {
			episode.pausePlayback();
		}
	}

	/**
	 * Sets audioService and the bound flags, then brings the seek bar in line with the service.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		final Podcast12954_Episode episode;

		AudioServiceConnection(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// The binder must be AudioService's own binder type for this cast; every method that
			// checks audioService can then use the service.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			episode.serviceBound = false;
			episode.serviceBinding = false;
			episode.audioService = null;
		}
	}

	/**
	 * Sets audioCache and the bound flags. Until a cache file is loaded the error dialog shows;
	 * then this podcast's cache file is selected, which onStop saves.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		final Podcast12954_Episode episode;

		AudioCacheServiceConnection(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCache = ((AudioCacheService.AudioCacheServiceBinder) binder).getService();

			if (episode.audioCache != null) {
				if (!episode.audioCache.isLoaded()) {
					episode.cacheLoaded = true;
					episode.showDialog(0);
				} else {
					episode.cacheLoaded = false;
					episode.updateSeekBar();
				}

				// Selects this podcast's cache file on each connection, whether or not the cache
				// was loaded.
				episode.audioCache.select("Podcast12954_cache.dat");
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			episode.cacheBound = false;
			episode.cacheBinding = false;
			episode.audioCache = null;
		}
	}

	/**
	 * Timer tick, off the UI thread: shows the current time once playback runs.
	 */
	static class ProgressTimerCallback implements Runnable {
		final Podcast12954_Episode episode;

		ProgressTimerCallback(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Views may only change on the UI thread, so the visibility change is posted to
			// uiHandler.
			episode.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (episode.currentTimeText != null
							&& episode.currentTimeText.getVisibility() == View.GONE)
						episode.currentTimeText.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Moves the seek bar and time with the playing service, once a second.
	 */
	static class ProgressUpdater implements Runnable {
		final Podcast12954_Episode episode;

		ProgressUpdater(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.audioService != null && episode.seekBar != null
					&& episode.audioService.isPlaying()) {
				final int position = episode.audioService.getPosition();

				// A negative position leaves the bar as it is, but the loop continues.
				if (position >= 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatMillis(position));
				}

				// Reposts itself while playing. Once playback stops, the service goes or the seek
				// bar is dropped, the loop ends until updateSeekBar or a touch release starts it
				// again.
				episode.seekBar.postDelayed(this, 1000);
			}
		}
	}

	/**
	 * A drag of the seek bar seeks the service; the position updates pause while dragging.
	 */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast12954_Episode episode;

		SeekBarListener(final Podcast12954_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress,
				final boolean fromUser) {
			// Only user drags seek; setProgress calls from the updater and the receivers arrive
			// with fromUser false.
			if (fromUser && episode.audioService != null) {
				episode.audioService.seekTo(progress);
				episode.setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			// Removing the updater keeps it from moving the thumb under the finger.
			seekBar.removeCallbacks(episode.progressUpdater);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			// When paused, the updater is not restarted, and only the seeks made while dragging
			// take effect.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.audioService.seekTo(seekBar.getProgress());
				seekBar.post(episode.progressUpdater);
			}
		}
	}
}
