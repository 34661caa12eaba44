/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching. onStart loads the playlist, shows the track, binds AudioService and AudioCacheService,
 * and registers three broadcast receivers. onStop saves the cache file, unbinds and unregisters,
 * so the service fields are non-null only between a connection and the next stop, and each use
 * checks them. Buttons, menus and receivers all act on the track at currentTrackIndex, whose URL
 * keys its cache status and saved position. Views are found lazily and cached in fields, and
 * onStop clears statusText and seekBar so that they are looked up again.
 */
package com.calrera.lagurohanilirik;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast12946_Episode extends SherlockActivity {
	/**
	 * Static, so it is shared by all instances. Here it only resolves the button_grid resource for
	 * the action bar.
	 */
	private static ResourceLookup themeResolver = new ResourceLookup();
	// Gates the download entries of the context and options menus
	private static boolean debugEnabled = true;

	private Podcast12946_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12946_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12946_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * -1 until onCreate asks ActionBarHelper. A negative result makes the app name the title.
	 */
	int themeIndex = -1;
	/**
	 * Index into playlist of the track on screen; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and restored in onCreate.
	 */
	int currentTrackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of filling its intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Reloaded from the preferences on each onStart. It is used by the play button and by the play
	 * context entry.
	 */
	PlayMode playMode = PlayMode.STREAM;
	AudioService audioService;
	AudioCacheService audioCacheService;
	Playlist playlist;
	/**
	 * The bound flags are set by the connections. The binding flags are set before bindService, so
	 * onStart does not bind twice while a connection is pending, and onStop unbinds in either
	 * state.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Set by AudioCacheServiceConnection: true when it had to select the cache file, false when
	 * the cache was already loaded.
	 */
	boolean cacheReady;
	/**
	 * Options-menu items captured in onCreateOptionsMenu. They are null until the menu exists, so
	 * every updater checks them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	ProgressBar downloadProgress;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Created with the activity on the main thread, so posted tasks such as ClearStatusTask and
	 * the ticker's view update run there.
	 */
	final Handler handler = new Handler();
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Timer whose ticks run TickerCallback. startTimer and stopTimer switch it.
	 */
	private ProgressTimer progressTicker;
	/**
	 * Repeating seek-bar update posted on the seek bar. The drag listener removes it while the bar
	 * is held.
	 */
	Runnable seekUpdater;

	/**
	 * Listeners, connections and tasks are built once per instance and reused. This way the same
	 * ServiceConnection object goes to both bindService and unbindService, which Android requires
	 * to match.
	 */
	public Podcast12946_Episode() {
		this.playClickListener = new PlayClickListener(this);
		this.pauseClickListener = new PauseClickListener(this);
		this.audioServiceConnection = new AudioServiceConnection(this);
		this.cacheServiceConnection = new AudioCacheServiceConnection(this);
		this.progressTicker = new ProgressTimer(new TickerCallback(this));
		this.seekUpdater = new SeekUpdater(this);
	}

	/**
	 * Lazy lookup, needed because onStop sets seekBar to null.
	 */
	final SeekBar getSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * Prefers the status stored in the cache. The fallback is used only when there is no cache
	 * service or the status is NONE. Example: with fallback PLAYING and a stored DOWNLOADED the
	 * result is DOWNLOADED.
	 */
	final CacheStatus resolveStatus(String url, CacheStatus fallback) {
		CacheStatus status;
		if(this.audioCacheService != null) {
			status = this.audioCacheService.getStatus(url);
		} else {
			status = CacheStatus.NONE;
		}

		return status == CacheStatus.NONE?fallback:status;
	}

	/**
	 * Makes index the shown track and redraws everything for it: the texts, the cached status and
	 * saved position, the menu items and, with a bound player, the play state. With no playlist,
	 * or no item at index, nothing changes, including currentTrackIndex.
	 */
	void showTrack(int index) {
		if(this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if(item != null) {
				this.currentTrackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				String dateText;
				// A date that DateParser can read is shown relative to now, with a 60000 ms (one
				// minute) minimum step. An unreadable date is shown as given, and an empty one
				// hides the date view.
				if(item.getDate() != null && item.getDate().length() > 0) {
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if(date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
					} else {
						dateText = item.getDate();
					}
				} else {
					dateText = "";
				}

				TextView titleView = (TextView)this.findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView)this.findViewById(R.id.track_text);
				if(this.currentTrackIndex != -1 && this.playlist != null) {
					// The text is 1-based: index 2 in a playlist of 10 passes 3 and 10 to the
					// x_of_y format.
					String trackText = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrackIndex + 1), Integer.valueOf(this.playlist.size())});
					if(trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if(trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView)this.findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0) {
					if(dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if(dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
				if(descriptionView != null) {
					if(description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(this.getString(R.string.no_description));
					}
				}

				String artist = "";
				TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.findViewById(R.id.artist_text);
				// artist is the empty string, so this test takes the else branch and the heading,
				// line and artist views are hidden.
				if(artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// The status starts from the cache. Below, the player state overrides it when the
				// service is bound.
				this.refreshStatus(item.getUri());
				// Duration is in seconds and the seek bar works in milliseconds, hence the factor
				// 1000: a 90-second item gives a max of 90000. With no positive duration, the
				// previous max and total text stay.
				if(item.getDuration() > 0) {
					this.setTotalTimeText(FormatUtils.formatSeconds(item.getDuration()));
					if(this.getSeekBar() != null) {
						this.seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Restores the saved resume position for the URL. A stored value of 0 or less
				// leaves the bar as it was.
				this.refreshProgress(item.getUri());

				this.updateGotoItem();
				this.updateMenuItems();
				// Same state handling as the STATE_CHANGED branch of AudioServiceReceiver, but
				// read from the service directly and without checking that the player is on this
				// track.
				if(this.audioService != null) {
					this.updatePlayPauseButtons(this.audioService.isPlaying());
					PlayerState state = this.audioService.getState();
					if(state == PlayerState.Playing) {
						this.syncSeekBar();
						this.startTimer();
						this.updateStatusText(this.resolveStatus(this.getCurrentUrl(), CacheStatus.PLAYING));
					} else if(state == PlayerState.Paused) {
						this.stopTimer();
						this.updateStatusText(CacheStatus.PAUSED);
					} else if(state == PlayerState.Stopped) {
						this.resetSeekBar();
						this.startTimer();
						this.updateStatusText(this.resolveStatus(this.getCurrentUrl(), CacheStatus.STOPPED));
					} else if(state == PlayerState.Preparing) {
						this.startTimer();
						if(this.playlist != null) {
							AudioItem current = this.playlist.getItem(this.currentTrackIndex);
							if(current != null && current.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCached(current.getUri()))) {
								this.setStatusText(this.getString(R.string.buffering));
							}
						}
					}
				}

				String screenTitle = "Podcast (" + ActionBarHelper.getTitle(this, this.themeIndex) + ")";
			}
		}
	}

	/**
	 * startService keeps the service alive after unbinding. If not bound yet, it binds (flag 1 is
	 * BIND_AUTO_CREATE) and onServiceConnected later resyncs the bar. Otherwise the bar is
	 * resynced now.
	 */
	void startAudioService(Intent intent) {
		this.startService(intent);
		if(!this.audioServiceBound) {
			this.audioServiceBinding = true;
			this.bindService(intent, this.audioServiceConnection, 1);
		} else {
			this.syncSeekBar();
		}
	}

	/**
	 * Ids already in the menu are skipped, so adding one id twice yields one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if(menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY blank the line, which is how ClearStatusTask clears a message. Every other
	 * status shows its label.
	 */
	void updateStatusText(CacheStatus status) {
		if(this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if(this.statusText != null) {
			if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				this.statusText.setText(status.getLabel(this));
			} else {
				this.statusText.setText("");
			}
		}
	}

	/**
	 * Plays the shown track, or downloads it first. Local, asset and live-stream items play
	 * directly. A downloadable remote item plays from the cache when cached, streams when mode is
	 * STREAM, and otherwise starts a download if canDownload allows it. A remote item that is not
	 * downloadable does nothing. Each play request sends the seek bar position as SEEK_TO and
	 * stores it as the URL's resume index.
	 */
	void playTrack(PlayMode mode) {
		if(this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
			if(this.audioService != null) {
				// The bound service gets this playlist and caching before the PLAY intent arrives,
				// so the TRACK_INDEX it carries refers to this playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.updatePlaylist();
				this.audioService.setCacheEnabled(true);
			}

			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			if(item != null) {
				if(!item.isLocal() && !item.isAsset() && !item.isLiveStream()) {
					if(!item.isLiveStream() && item.isDownloadable()) {
						if(this.audioCacheService != null) {
							if(this.audioCacheService.isCached(item.getUri())) {
								Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
								intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
								int position = this.getSeekPosition();
								intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
								this.audioCacheService.setIndex(item.getUri(), position);
								// If the player is already streaming this very file, the label
								// stays STREAMING even though a cached copy will be played.
								if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
									this.updateStatusText(CacheStatus.STREAMING);
								} else {
									this.updateStatusText(CacheStatus.PLAYING);
								}

								this.startAudioService(intent);
							} else if(mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
								intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
								int position = this.getSeekPosition();
								intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
								this.audioCacheService.setIndex(item.getUri(), position);
								// The reverse case: a player already on the cached copy of this
								// file keeps the PLAYING label.
								if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingCached()) {
									this.updateStatusText(CacheStatus.PLAYING);
								} else {
									this.updateStatusText(CacheStatus.STREAMING);
								}

								this.startAudioService(intent);
							} else if(this.canDownload(item.getUri())) {
								String url = item.getUri();
								if(url != null && url.length() > 0) {
									// Downloads need external storage. Without it, only a toast is
									// shown and nothing is stored.
									if(StorageUtils.isExternalStorageAvailable()) {
										this.audioCacheService.setIndex(item.getUri(), this.getSeekPosition());
										// The last argument matches the AUTOPLAY extra that the
										// intent fallbacks send, so the file plays when DOWNLOADED
										// arrives. A false return means the download could not
										// start.
										if(!this.audioCacheService.download(url, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
					intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
					int position = this.getSeekPosition();
					intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
					if(this.audioCacheService != null) {
						this.audioCacheService.setIndex(item.getUri(), position);
					}
					this.updateStatusText(CacheStatus.PLAYING);
					this.startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible (0 is VISIBLE, 8 is GONE). A tap on the
	 * surrounding buttons view does the opposite action: pause while playing, play otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if(this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing?this.pauseClickListener:this.playClickListener);
		}

		if(this.playButton != null) {
			this.playButton.setVisibility(playing?8:0);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(playing?0:8);
		}
	}

	/**
	 * False without a cache service. Otherwise download is allowed unless the URL is queued,
	 * downloading, downloaded or playing; for example PAUSED or NONE allows it.
	 */
	private boolean canDownload(String url) {
		boolean result = false;
		if(this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(url);
			if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * True when the bound player holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistTrackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Used for the cancel entries, which also cover a download that is queued but not yet running.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		if(this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(url);
			if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Stricter than isPlaylistTrackActive: the player must also be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;
	}

	/**
	 * A null or empty URL never matches, so the empty current URL of an unshown track matches
	 * nothing.
	 */
	final boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(this.getCurrentUrl());
	}

	/**
	 * Pauses only when the player is on this playlist and on the shown track. The cache status
	 * becomes PAUSED before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if(this.audioService != null && this.playlist != null) {
			if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex) {
				if(this.audioCacheService != null) {
					this.audioCacheService.setStatus(this.getCurrentUrl(), CacheStatus.PAUSED);
				}

				this.startService(new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
			}
		}
	}

	final void setStatusText(String text) {
		if(this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if(this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	/**
	 * The bar's progress, in milliseconds, is the start point of every play request. It is 0 when
	 * the bar cannot be found.
	 */
	private int getSeekPosition() {
		return this.getSeekBar() != null?this.seekBar.getProgress():0;
	}

	final void refreshStatus(String url) {
		if(this.audioCacheService != null) {
			this.updateStatusText(this.audioCacheService.getStatus(url));
		}
	}

	final String getCurrentUrl() {
		// Returns an empty string when there is no playlist or no item at the current index.
		AudioItem item = this.playlist != null?this.playlist.getItem(this.currentTrackIndex):null;
		return item != null?item.getUri():"";
	}

	/**
	 * Saved positions of 0 or less count as none.
	 */
	final void refreshProgress(String url) {
		if(this.audioCacheService != null) {
			int position = this.audioCacheService.getIndex(url);
			if(position > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(position);
				this.setCurrentTimeText(FormatUtils.formatMillis(position));
			}
		}
	}

	/**
	 * Visible when the player holds this playlist but the playlist's current index is another
	 * track. The menu is invalidated only when visibility actually changes.
	 */
	final void updateGotoItem() {
		if(this.gotoCurrentTrackItem != null) {
			boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
			boolean visible = this.audioService != null && this.currentTrackIndex != -1 && this.isPlaylistTrackActive() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrackIndex);
			if(wasVisible != visible) {
				this.gotoCurrentTrackItem.setVisible(visible);
				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeText == null) {
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}
	}

	/**
	 * Keeps the download, cancel and delete entries in step with the cache. Download shows for an
	 * uncached downloadable item that canDownload allows, cancel only while DOWNLOADING, and
	 * delete when cached. Without a cache service or playlist, all three are hidden.
	 * invalidateOptionsMenu runs once, and only if some visibility changed.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		if(this.audioCacheService != null && this.playlist != null) {
			String url = this.getCurrentUrl();
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			boolean cacheable = item != null && item.isDownloadable() && !this.audioCacheService.isCached(url);

			if(this.downloadItem != null) {
				boolean wasVisible = this.downloadItem.isVisible();
				boolean visible = cacheable && this.canDownload(url);
				if(wasVisible != visible) {
					this.downloadItem.setVisible(visible);
					changed = true;
				}
			}

			if(this.cancelDownloadItem != null) {
				boolean wasVisible = this.cancelDownloadItem.isVisible();
				boolean visible = cacheable && this.audioCacheService != null && this.audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING;
				if(wasVisible != visible) {
					this.cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}

			if(this.deleteItem != null) {
				boolean wasVisible = this.deleteItem.isVisible();
				boolean visible = item != null && item.isDownloadable() && this.audioCacheService.isCached(url);
				if(wasVisible != visible) {
					this.deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if(this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}

			if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if(this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if(changed) {
			this.invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String text) {
		if(this.currentTimeText == null) {
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}

	/**
	 * Keeps the bar's max, so only the position and time text return to zero.
	 */
	final void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again. When the bound player is prepared on this track, max,
	 * position and total come from it, and while it plays SeekUpdater is posted one second later.
	 * Otherwise the cache's saved position for the shown item is shown. In both cases the drag
	 * listener is set and the buttons show whether this track plays.
	 */
	final void syncSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null && this.audioService != null) {
			boolean isCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;

			if(this.audioService.isPrepared() && isCurrent) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if(position > 0) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(FormatUtils.formatMillis(position));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int duration = this.audioService.getDuration();
				if(duration > 0) {
					this.setTotalTimeText(FormatUtils.formatMillis(duration));
				} else {
					this.setTotalTimeText("0:00");
				}

				if(this.audioService.isPlaying()) {
					// SeekUpdater then reposts itself every second while the player plays.
					this.seekBar.postDelayed(this.seekUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if(this.playlist != null) {
					item = this.playlist.getItem(this.currentTrackIndex);
				}

				if(this.audioCacheService != null && item != null) {
					int position = this.audioCacheService.getIndex(item.getUri());
					if(position > 0) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(FormatUtils.formatMillis(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			// Play state counts only when the player is on this track.
			this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrent);
		}
	}

	final void stopTimer() {
		if(this.progressTicker != null) {
			this.progressTicker.stop();
		}
	}

	/**
	 * Needs currentTimeText to have been found already, which setCurrentTimeText does. Before
	 * that, the timer is not started.
	 */
	final void startTimer() {
		if(this.progressTicker != null && this.currentTimeText != null) {
			this.progressTicker.start();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		this.finish();
	}

	/**
	 * Ids 11 to 19 are the entries that onCreateContextMenu adds. Cache actions use the bound
	 * service when present; otherwise they send the same request to AudioCacheService as an
	 * intent, with AUTOPLAY standing for the last download argument.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case 11:
			if(this.audioCacheService != null) {
				this.audioCacheService.download(this.getCurrentUrl(), false, true);
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUrl());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
				this.startService(intent);
			}
			break;
		case 12:
			if(this.audioCacheService != null) {
				this.audioCacheService.download(this.getCurrentUrl(), false, false);
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUrl());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
				this.startService(intent);
			}
			break;
		case 13:
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if(this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this.getCurrentUrl());
			}
			break;
		case 14:
			this.playTrack(PlayMode.STREAM);
			break;
		case 15:
			this.playTrack(this.playMode);
			break;
		case 16:
			if(this.isCurrentTrackActive()) {
				this.pausePlayback();
			}
			break;
		case 17:
			if(this.isPlaylistTrackActive()) {
				this.startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			// Seeks the player to 0 and resets the saved index of the playlist's current item,
			// which may differ from the shown track. The bar is reset only when the player is on
			// the shown track.
			if(this.isPlaylistTrackActive()) {
				this.audioService.seekTo(0);
				if(this.audioCacheService != null && this.playlist != null) {
					AudioItem current = this.playlist.getCurrentItem();
					if(current != null) {
						this.audioCacheService.setIndex(current.getUri(), 0);
					}
				}

				if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		case 19:
			if(this.audioCacheService != null) {
				this.audioCacheService.deleteAudio(this.getCurrentUrl());
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUrl());
				this.startService(intent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the layout, click listeners and action bar. Long-pressing the play button, the pause
	 * button or the buttons view opens the context menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.podcast_episode_podcast12946);
		TextView statusView = (TextView)this.findViewById(R.id.status_text);
		if(statusView != null) {
			try {
				// If ColorParser rejects the string with IllegalArgumentException, the layout's
				// text colour stays.
				statusView.setTextColor(ColorParser.parseColor("#fff2fe"));
			} catch (IllegalArgumentException e) {
				// keep the default text colour
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if(this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if(this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		if(this.themeIndex == -1) {
			this.themeIndex = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12946");
		}

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeResolver.getResourceId(this, "button_grid"));
			if(this.themeIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.themeIndex));
			} else {
				ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if(this.backgroundImage != null) {
			ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.podcast12946_background_image);
		}

		View frosting = this.findViewById(R.id.background_frosting);
		if(frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		// After recreation only the index comes back. showTrack runs here only if playlist is
		// already set; otherwise onStart shows the track after loading the playlist.
		if(savedInstanceState != null) {
			this.currentTrackIndex = savedInstanceState.getInt("Track");
			if(this.playlist != null && this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			}
		}

		// Runs only with a playlist already set and no restored index. It then fetches the
		// playlist again and shows the intent's TRACK_INDEX.
		if(this.playlist != null && this.currentTrackIndex == -1) {
			Intent intent = this.getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast12946_PlaylistManager.getCurrentPlaylist();
				this.showTrack(trackIndex);
			}
		}

		LifecycleHooks.onCreate(this);
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
		// screen.
		this.setVolumeControlStream(3);
	}

	/**
	 * Rebuilt on each long press from the current state, and nothing is added without both a cache
	 * service and a playlist. An uncached downloadable item gets the download, cancel and stream
	 * entries; any other item gets play. Pause and stop appear only when the player is on this
	 * track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(this.audioCacheService != null && this.playlist != null) {
				AudioItem item = this.playlist.getItem(this.currentTrackIndex);
				if(item != null && item.isDownloadable() && !this.audioCacheService.isCached(this.getCurrentUrl())) {
					if(debugEnabled && this.canDownload(this.getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if(this.isQueuedOrDownloading(this.getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String url = this.getCurrentUrl();
					boolean canStream = false;
					if(this.audioCacheService != null) {
						CacheStatus status = this.audioCacheService.getStatus(url);
						// Stream is offered unless the URL is already streaming, downloading,
						// downloaded, playing or paused. QUEUED or NONE allows it.
						if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
							canStream = true;
						}
					}

					if(canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if(this.audioService != null) {
					if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Uses the seekBar field directly, which is null after onStop until some lookup
				// sets it again.
				if(this.seekBar != null && this.seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if(this.audioCacheService.isCached(this.getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory. AudioCacheServiceConnection shows it while the cache file
	 * is being selected.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These four items are the ones that updateMenuItems, updateGotoItem and
		// onPrepareOptionsMenu toggle later.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if(this.shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String activityTitle = this.getTitle().toString();
					if(this.playlist != null) {
						AudioItem item = this.playlist.getItem(this.currentTrackIndex);
						if(item != null) {
							String text = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String dateString = item.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = dateString != null && dateString.length() > 0;

							// Example: title T, artist A, no album and a readable date give "T (A,
							// date)", then a space and the URI. With only an unreadable date the
							// result is "T ()".
							if(hasArtist || hasAlbum || hasDate) {
								text = text + " (";
								if(hasArtist) {
									text = text + artist;
									if(hasAlbum) {
										text = text + ", " + album;
									}

									if(hasDate) {
										Date date = DateParser.parse(dateString);
										if(date != null) {
											text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if(hasAlbum) {
									text = text + album;
									if(hasDate) {
										Date date = DateParser.parse(dateString);
										if(date != null) {
											text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if(hasDate) {
									Date date = DateParser.parse(dateString);
									if(date != null) {
										text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								text = text + ")";
							}

							shareText = text + " " + item.getUri();
						}
					} else {
						// Without a playlist, the activity title is shared instead.
						shareText = activityTitle;
					}

					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{shareText}));
					provider.setShareIntent(intent);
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
		LifecycleHooks.onDestroy(this);
		this.stopTimer();
		super.onDestroy();
		// Clearing both drawables drops the view's references to the background image after the
		// activity is destroyed.
		if(this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	/**
	 * A reused activity takes the new intent and switches to the manager's playlist if there is
	 * one. A missing TRACK_INDEX (-1) keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			this.setIntent(intent);
			Playlist newPlaylist = Podcast12946_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			if(this.playlist != null) {
				int currentIndex = this.playlist.getCurrentIndex();
				// -1 means the playlist has no current track, which the toast reports.
				if(currentIndex != -1) {
					this.showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.download:
			if(this.audioCacheService != null) {
				// Unlike context entry 11, this download never autoplays.
				this.audioCacheService.download(this.getCurrentUrl(), false, false);
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUrl());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
				this.startService(intent);
			}
			break;
		case R.id.cancel_download:
			if(this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this.getCurrentUrl());
			}
			break;
		case R.id.rewind:
			if(this.isPlaylistTrackActive()) {
				this.audioService.seekTo(0);
				if(this.audioCacheService != null && this.playlist != null) {
					AudioItem current = this.playlist.getCurrentItem();
					if(current != null) {
						this.audioCacheService.setIndex(current.getUri(), 0);
					}
				}

				if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		case R.id.delete:
			if(this.audioCacheService != null) {
				this.audioCacheService.deleteAudio(this.getCurrentUrl());
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUrl());
				this.startService(intent);
			}
			break;
		case R.id.stop:
			if(this.isPlaylistTrackActive()) {
				this.startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.preferences:
			this.startActivity(new Intent(this, PodcastPreferences.class));
			break;
		default:
			if(!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
				handled = false;
			}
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

	/**
	 * Recomputes visibility every time the menu is prepared. The download entries also need
	 * debugEnabled, and cancel here covers QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(this.gotoCurrentTrackItem != null) {
			if(this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				// Goto is shown when the player holds this playlist and its current track is a
				// different one.
				this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.currentTrackIndex);
			} else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		if(debugEnabled && this.audioCacheService != null && this.playlist != null) {
			String url = this.getCurrentUrl();
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			boolean cacheable = item != null && item.isDownloadable() && !this.audioCacheService.isCached(url);

			if(this.downloadItem != null) {
				this.downloadItem.setVisible(cacheable && this.canDownload(url));
			}

			if(this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(cacheable && this.isQueuedOrDownloading(url));
			}

			if(this.deleteItem != null) {
				this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.isCached(url));
			}
		} else {
			if(this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if(this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if(this.deleteItem != null) {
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
		// Only the shown index survives recreation; onStart fetches the playlist again.
		outState.putInt("Track", this.currentTrackIndex);
	}

	/**
	 * Shows the playlist's track before binding, so the connections' syncSeekBar works on the
	 * shown index. The closing syncSeekBar has an effect only when audioService is already set,
	 * because binding completes later.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHooks.onStart(this);
		if(this.playlist == null) {
			this.playlist = Podcast12946_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast12946_PlaylistManager.getCurrentPlaylist();
		}

		if(this.playlist != null) {
			if(this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			} else {
				Intent intent = this.getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						this.showTrack(trackIndex);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getPlayMode(this);
		// The binding flag stops a second bind while the first connection is pending. The START
		// intent carries player type 2.
		if(!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioServiceConnection, 1);
		}

		if(!this.cacheServiceBound && !this.cacheServiceBinding) {
			this.cacheServiceBinding = true;
			this.bindService(new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheServiceConnection, 1);
		}

		IntentFilter filter;
		// Receivers are created only when absent. onStop sets them to null, so each start
		// registers them once.
		if(this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast12946_Episode$AudioServiceReceiver(this);
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.fileDownloaderReceiver == null) {
			filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new Podcast12946_Episode$FileDownloaderReceiver(this);
			if(this.fileDownloaderReceiver != null) {
				this.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		if(this.audioCacheReceiver == null) {
			filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new Podcast12946_Episode$AudioCacheServiceReceiver(this);
			if(this.audioCacheReceiver != null) {
				this.registerReceiver(this.audioCacheReceiver, filter);
			}
		}

		this.syncSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves the cache to the file that AudioCacheServiceConnection selects and that the LOADED
		// branch listens for. When unbound, the save goes through a SAVE_CACHE intent.
		super.onStop();
		if(this.audioCacheService != null) {
			this.audioCacheService.saveCache("Podcast12946_cache.dat");
		} else {
			Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12946_cache.dat");
			this.startService(intent);
		}

		// Unbinding while a bind is only pending also cancels it. The fields are cleared here
		// because Android does not call onServiceDisconnected for an explicit unbind.
		if(this.audioServiceBound || this.audioServiceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
			this.audioService = null;
		}

		if(this.cacheServiceBound || this.cacheServiceBinding) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
			this.audioCacheService = null;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.fileDownloaderReceiver != null) {
			this.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if(this.audioCacheReceiver != null) {
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		// Cleared so that the next start looks them up again through the lazy lookups.
		this.statusText = null;
		this.seekBar = null;
		LifecycleHooks.onStop(this);
	}

	/** Play button: plays the shown track in the play mode of the preferences. */
	static class PlayClickListener implements View.OnClickListener {
		final Podcast12946_Episode episode;

		PlayClickListener(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		public void onClick(View v) {
			this.episode.playTrack(this.episode.playMode);
		}
	}

	/**
	 * Pause button, and the buttons view while playing. It pauses only when the player is on this
	 * track.
	 */
	static class PauseClickListener implements View.OnClickListener {
		final Podcast12946_Episode episode;

		PauseClickListener(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		public void onClick(View v) {
			this.episode.pausePlayback();
		}
	}

	/** The only writer of audioService and its bound flag; a new connection resyncs the seek bar. */
	static class AudioServiceConnection implements ServiceConnection {
		final Podcast12946_Episode episode;

		AudioServiceConnection(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		/**
		 * The binder is cast to AudioService's own binder type to reach the service object
		 * directly.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			this.episode.audioServiceBound = true;
			this.episode.audioServiceBinding = false;
			this.episode.audioService = ((AudioService.AudioServiceBinder)service).getService();
			this.episode.syncSeekBar();
		}

		public void onServiceDisconnected(ComponentName name) {
			this.episode.audioServiceBound = false;
			this.episode.audioServiceBinding = false;
			this.episode.audioService = null;
		}
	}

	/**
	 * The only writer of audioCacheService and its bound flag. A cache file not loaded yet is
	 * loaded (the one onStop saves) and dialog 0 shows meanwhile; else the seek bar is resynced.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		final Podcast12946_Episode episode;

		AudioCacheServiceConnection(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			this.episode.cacheServiceBound = true;
			this.episode.cacheServiceBinding = false;
			this.episode.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
			if(!this.episode.audioCacheService.isLoaded()) {
				this.episode.cacheReady = true;
				this.episode.audioCacheService.select("Podcast12946_cache.dat");
				this.episode.showDialog(0);
			} else {
				this.episode.cacheReady = false;
				this.episode.syncSeekBar();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			this.episode.cacheServiceBound = false;
			this.episode.cacheServiceBinding = false;
			this.episode.audioCacheService = null;
		}
	}

	/** Tick of the progress timer, off the UI thread: the time text is shown once it is hidden. */
	static class TickerCallback implements Runnable {
		final Podcast12946_Episode episode;

		TickerCallback(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		public void run() {
			// The update is posted to the main-thread handler because views may only be changed
			// there.
			this.episode.handler.post(new Runnable() {
				public void run() {
					TextView timeText = TickerCallback.this.episode.currentTimeText;
					// 8 is View.GONE.
					if(timeText != null && timeText.getVisibility() == 8) {
						timeText.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/** Moves the seek bar and time with the service's position every second while it plays. */
	static class SeekUpdater implements Runnable {
		final Podcast12946_Episode episode;

		SeekUpdater(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		public void run() {
			AudioService audioService = this.episode.audioService;
			if(audioService != null && this.episode.seekBar != null && audioService.isPlaying()) {
				int position = audioService.getPosition();
				// Negative positions are skipped but the task still reposts. It stops reposting
				// once playback stops or the service or bar is gone.
				if(position >= 0) {
					this.episode.seekBar.setProgress(position);
					this.episode.setCurrentTimeText(FormatUtils.formatMillis(position));
				}

				this.episode.seekBar.postDelayed(this, 1000L);
			}
		}
	}

	/** A drag of the seek bar seeks the service; the position updates pause while it is held. */
	static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast12946_Episode episode;

		SeekBarChangeListener(Podcast12946_Episode episode) {
			this.episode = episode;
		}

		/**
		 * Only user drags seek. setProgress calls from the code also fire this with fromUser false
		 * and are ignored.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser && this.episode.audioService != null) {
				this.episode.audioService.seekTo(progress);
				this.episode.setCurrentTimeText(FormatUtils.formatMillis(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			seekBar.removeCallbacks(this.episode.seekUpdater);
		}

		/**
		 * Seeks to the final position and restarts the updater that onStartTrackingTouch removed.
		 * If the player is not playing, the updater stays off.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(this.episode.audioService != null && this.episode.audioService.isPlaying()) {
				this.episode.audioService.seekTo(seekBar.getProgress());
				seekBar.post(this.episode.seekUpdater);
			}
		}
	}
}
