package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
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

/**
 * Detail screen for one track of the current playlist. While started it binds to AudioService and
 * AudioCacheService and listens for their broadcasts. Any request made while a service is not
 * bound is sent as a startService intent instead.
 */
public class Podcast12949_Episode extends SherlockActivity {

	/**
	 * Shared by every instance; gates the download entries in both the context menu and the
	 * options menu.
	 */
	private static boolean downloadEnabled = true;
	private static ResourceLookup themeHelper = new ResourceLookup();
	
	/**
	 * -1 means not looked up yet. A negative lookup result makes the action bar fall back to
	 * app_name.
	 */
	int titleResId = -1;
	/**
	 * -1 means no track is loaded. Saved under "Track" by onSaveInstanceState and read back in
	 * onCreate.
	 */
	int currentTrack = -1;
	boolean pendingFlag;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * The bound flags are set by the connection objects. The requested flags stop a second
	 * bindService while one is still pending. onStop clears all four when it unbinds.
	 */
	boolean serviceBound;
	boolean cacheBound;

	private boolean serviceBindRequested;
	private boolean cacheBindRequested;

	private ImageView backgroundImage;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	SeekBar seekBar;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = false;
	ProgressBar downloadProgress;
	/**
	 * Only a default; onStart replaces it with the preference value every time.
	 */
	PlayMode playMode = PlayMode.STREAM;		
	
	final Handler handler = new Handler();
	private Podcast12949_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12949_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12949_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private TextView statusText;
	TextView currentTimeText;
	
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
	
	/**
	 * Posted on the seek bar 1000 ms ahead by updateProgress while the service is playing.
	 */
	Runnable positionUpdater = new PositionUpdater(this);
	
	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		
		// Close this screen.
		finish();
	}

	/**
	 * The ids 11 to 19 match those added in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	
		boolean handled = true;
		
		// Handle item selection
		switch (item.getItemId()) {
		// With no bound cache service the same request goes out as a DOWNLOAD intent. AUTOPLAY
		// true makes the later DOWNLOADED broadcast start playback.
		case 11: // Download and play.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);								
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
				
				// Start the service.
				startService(intent);
			}			
			break;
			
		case 12: // Download.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);								
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				// Start the service.
				startService(intent);
			}			
			break;
			
		// Cancel works only through a bound cache service; otherwise this does nothing.
		case 13: // Cancel download.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}			
			break;
			
		// 15 plays in the preferred playMode, while 14 always streams.
		case 15: // Play.
			playWithMode(playMode);
			break;
			
		case 14: // Stream.
			playWithMode(PlayMode.STREAM);
			break;
			
		case 16: // Pause.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
			
		// Stop always goes through an intent, even when the service is bound.
		case 17: // Stop.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
			
		// Rewind seeks the service and zeroes the stored progress, so the next play does not
		// resume mid-track. The seek bar is touched only when this screen shows the playing track.
		case 18: { // Rewind.
			if (isPlaylistActive()) {
				
				// Seek to beginning of the track.
				audioService.seekTo(0);
				
				// Reset the cached position.
				if (audioCacheService != null && playlist != null) {
					
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						audioCacheService.setIndex(item1.getUri(), 0);
					}
				}
				
				// Update the seek bar.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
							
		case 19: // Delete.
			if (audioCacheService != null) {
				audioCacheService.deleteAudio(getCurrentUri());				
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());

				// Start the service.
				startService(intent);
			}			
			break;
			
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}

	/**
	 * View lookups are null-checked throughout, so a layout without one of these ids still works.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.podcast_episode_podcast12949);
		
		// Set the status text color.
		TextView statusView = (TextView) findViewById(R.id.status_text);
		// An unparseable color leaves the layout's own text color.
		if (statusView != null) try {
			statusView.setTextColor(ColorParser.parseColor("#fff2fe")); } catch (IllegalArgumentException ex) { }

		// Configure the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// Configure the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Register the buttons view for a context menu.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (titleResId == -1) {
			this.titleResId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12949");
		}
		
		// Configure the action bar.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.getResourceId(this, "button_grid"));
			
			if (titleResId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleResId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		// Set the background image.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12949_background_image); 
		}

		// Set the background frosting.
		final View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB color with alpha 0x7f, a roughly half-opaque dark grey over the background
			// image.
			frostingView.setBackgroundColor(0x7f333333);
		}

		// Restore selection.
		if (bundle != null) {
			currentTrack = bundle.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		// Load the selected track.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12949_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		// Called on create.
		LifecycleHooks.onCreate(this);

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Rebuilt each time it opens. Items appear only when both the cache service and a playlist are
	 * present, and their choice follows the current cache status.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null) {
			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);

				// Items that are not downloadable or already cached are played directly.
				if (item == null || !item.isDownloadable() || audioCacheService.isCached(getCurrentUri())) {
					
					if (audioService != null) {
						
						// Play now.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						// Pause playback.
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						// Stop playback.
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
						
					} else {
						
						// Play now.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				} else {
					
					// Check if this file can be downloaded.
					if (downloadEnabled && canDownload(getCurrentUri())) {
		
						// Add the download/play and download only options to the main menu.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					
					// Check if the download is queued or running.
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Stream this item.
					String filePath = getCurrentUri();
					// Streaming is offered only when the file is not already being fetched, on
					// disk, or in playback.
					CacheStatus status = (audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheStatus.NONE);
					boolean canStream = (audioCacheService != null && status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
					
					// Check if this can be streamed.
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
				
					// Pause playback.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					// Stop playback.
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				
				// Check if the seek bar is active.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				}				

				// Check if this file has been downloaded.
				if (audioCacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		
		// Id 0 is the only dialog built here; other ids go to the superclass.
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
	 * Keeps references to the download, cancel, delete and goto items so that onPrepareOptionsMenu
	 * and updateDownloadMenu can toggle their visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get the goto current item.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		// Handle download.
		downloadItem = menu.findItem(R.id.download); 
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// Handle share.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					
					// Set the name of the XML history file.
					shareProvider.setShareHistoryFileName("share_history.xml");

					String textToShare = "";
					String defaultText = getTitle().toString();
					if (playlist != null) {
						
						// Get the current item.
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {

							// Get the title.
							String title = item.getTitle();

							// Set up the data fields.
							String author = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();

							// Check to see what fields are defined.
							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);

							// Add the author, album, and date to the track name.
							if (hasAuthor || hasAlbum || hasDate) {
								title += " (";
								if (hasAuthor) {
									title += author;
									if (hasAlbum) {
										title += ", " + album;
									}
									if (hasDate) {
										Date publicationDate = DateParser.parse(date);
										if (publicationDate != null) {
											title += ", " + DateUtils.formatDateTime(this,  publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date publicationDate = DateParser.parse(date);
										if (publicationDate != null) {
											title += ", " + DateUtils.formatDateTime(this,  publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate) {
									Date publicationDate = DateParser.parse(date);
									if (publicationDate != null) {
										title += DateUtils.formatDateTime(this,  publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title += ")";
							}

							// Get the path (file reference).
							String path = item.getUri();

							// Set the output text.
							textToShare = title + " ";
							textToShare += path;
						}
					} else {
						// With a playlist but no item at currentTrack, the text stays "".
						textToShare = defaultText;
					}
	
					// Create the share intent.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
	
					// Set the share intent.
					shareProvider.setShareIntent(intent);
				}
			}
			
		} else {
			
			// Remove this item.
			menu.removeItem(R.id.share);
		}		
		
		// Set up the menu items.
		ActionBarHelper.inflateCommonMenu(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Dropping the drawables lets the background bitmap be freed once the activity goes.
	 */
	@Override
	protected void onDestroy() {
		
		// Called on destroy.
		LifecycleHooks.onDestroy(this);
		
		// Stop the progress timer.
		pauseTimer();
		
		super.onDestroy();
		
		// Clean up the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Keeps the old playlist when the manager has none. A missing TRACK_INDEX (-1) leaves the
	 * current track shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			// Set the playlist.
			Playlist list = Podcast12949_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				playlist = list;
			}
			
			// Get the selected track.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		case R.id.download:
			if (audioCacheService != null) {
				
				// Download the audio.
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				// Start the service.
				startService(intent);
			}
			break;
			
		case R.id.cancel_download:			
			if (audioCacheService != null) {

				// Attempt to cancel the download.
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
			
		// -1 from getCurrentIndex means the playlist has no current track.
		case R.id.goto_current_track:
			if (playlist != null) {
				int position = playlist.getCurrentIndex();
				if (position != -1) {
					loadTrack(position);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.rewind: {
			if (isPlaylistActive()) {
				
				// Seek to beginning of the track.
				audioService.seekTo(0);
				
				// Reset the cached position.
				if (audioCacheService != null && playlist != null) {
					
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						
						// Set the saved position for this piece of audio to 0 (i.e. beginning of track).
						audioCacheService.setIndex(item1.getUri(), 0);
					}
				}
				
				// Update the seek bar.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
			
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
			
		case R.id.delete:
			if (audioCacheService != null) {

				// Attempt to delete the file.
				audioCacheService.deleteAudio(getCurrentUri());
			} else {
				Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());

				// Start the service.
				startService(intent);
			}
			break;
			
		default:
			
			// Attempt to handle the main ActionBar menu options first. If that fails call the default handler.
			handled = (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
			break;
		}
		
		return handled;
	}

	@Override
	protected void onPause() {		
		// Called on pause.
		LifecycleHooks.onPause(this);
				
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Goto is shown only when the service plays from this playlist and its current index differs
	 * from the displayed track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Handle the goto current track option.
		if (gotoCurrentItem != null) {
			
			// Display the item if there's a track to go to and the item doesn't match the current.
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean visible = false;
				int position = playlist.getCurrentIndex();
				if (playlistActive && position != -1 && position != currentTrack) {
					visible = true;
				}
				gotoCurrentItem.setVisible(visible);
			} else {
				gotoCurrentItem.setVisible(false);
			}			
		}
				
		// Display the download options based on the download item settings.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filePath = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// Download entries need a downloadable item that is not cached yet.
			boolean visible = (item != null && item.isDownloadable() && !audioCacheService.isCached(filePath));
			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(filePath));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(filePath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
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
	protected void onRestoreInstanceState(Bundle bundle) {

		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Called on resume.
		LifecycleHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}
	
	/**
	 * Order matters: playlist and track first, then the play mode, the bindings and the receivers,
	 * then the progress. Receivers live from here to onStop, so broadcasts update the screen only
	 * while it is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Called on start.
		LifecycleHooks.onStart(this);
		
		// Load the selected track.
		if (playlist == null) {
			playlist = Podcast12949_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12949_PlaylistManager.getCurrentPlaylist();
			Playlist list = playlist;
		}
		
		// A track restored into currentTrack wins over the intent's TRACK_INDEX.
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Get the play mode.
		PlayMode mode = PodcastPreferences.getPlayMode(this);
		playMode = mode;
		
		// Check if the audio service is already bound.
		if (!serviceBound && !serviceBindRequested) {
			
			// Note that a bind has been requested.
			serviceBindRequested = true;
	
			Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, getApplicationContext(), AudioService.class);
			// AudioServiceReceiver applies a state change only when PLAYER_TYPE is 2. The PLAY
			// intents from this screen send the same value.
			intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			
	        // Bind to the audio playback service.
			bindService(intent, audioConnection, Activity.BIND_AUTO_CREATE);
		}

		// Check if the audio cache service is already bound.
		if (!cacheBound && !cacheBindRequested) {

			// Note that a bind has been requested.
			cacheBindRequested = true;

			Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Bind to the download cache.
			bindService(intent, cacheConnection, Activity.BIND_AUTO_CREATE);
		}
		
		// Register the receiver if it has not been.
		if (audioServiceReceiver == null) {

			// Register an intent filter for the audio service intents.
			IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");				
			filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12949_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			
			// Register an intent filter for the file downloader intents.
			IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");				
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12949_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {

			// Register an intent filter for the audio cache service intents.
			IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");				
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12949_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Update the playlist progress.
		updateProgress();
	}

	/**
	 * The cache is saved before unbinding because audioCacheService is nulled below. The same file
	 * name is what AudioCacheServiceReceiver matches for LOADED.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		
		// Save the cache, directly if the service is bound or else through the service.
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast12949_cache.dat");
		} else {
			Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12949_cache.dat");
			
			// Start the service.
			startService(intent);
		}
		
		// Unbind if bound.
		if (serviceBound || serviceBindRequested) {
			
			// Unbind from the service.
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing the requested flags lets the next onStart bind again.
			serviceBindRequested = false;
			audioService = null;
		}

		// Unbind if bound.
		if (cacheBound || cacheBindRequested) {
			
			// Unbind from the audio cache service.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister the receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The view references are dropped here; showStatus, setStatusText and getSeekBar look them
		// up again on next use.
		statusText = null;
		
		seekBar = null;
		
		// Called on stop.
		LifecycleHooks.onStop(this);	
	}
	
	/**
	 * Returns 0 without a seek bar. The value is in seek bar units, whose max loadTrack sets to
	 * the item duration × 1000.
	 */
	private int getSeekProgress() {
		int progress = 0;
		
		// Read the current seek bar position.
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		
		return progress;
	}
	
	/**
	 * Looks the view up only once, until onStop clears seekBar.
	 */
	final SeekBar getSeekBar() {

		// Retrieve the seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	// Find and display the status of this audio.
	final void updateCacheStatus(String filePath) {

		if (audioCacheService != null) {
			showStatus(audioCacheService.getStatus(filePath));
		}
	}
	
	// Find and display the cached MediaPlayer position.
	final void updateCachedPosition(String filePath) {
		
		if (audioCacheService != null) {
			int position = audioCacheService.getIndex(filePath);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatMillis(position));
			}
		}
	}

	/**
	 * A cache status other than NONE wins. With no cache service the fallback is always returned.
	 */
	final CacheStatus resolveStatus(String filePath, CacheStatus fallbackStatus) {

		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filePath);
		}

		// Get the fallback status if the current file is not found in the
		// cache.
		if (status == CacheStatus.NONE) {
			status = fallbackStatus;
		}

		return status;
	}
	
	/**
	 * An index with no item leaves currentTrack and all views unchanged.
	 */
	void loadTrack(int track) {
		if (playlist != null) {

			// Load the player with the selected item.
			AudioItem item = playlist.getItem(track);
			if (item != null) {

				// Set the selected track.
				currentTrack = track;

				// Set up the data fields.
				String name = item.getTitle();
				String info = item.getDescription();
				String artist = "";
				String date = item.getDate();

				// A parsed date is shown relative to now at minute granularity, such as "5 min.
				// ago". An unparseable date is shown as the raw string.
				if (date != null && date.length() > 0) {
					
					// Get the created date.
					Date trackDate = DateParser.parse(date);
					Date currentDate = new Date();
					
					// Check if the date was parsed successfully.
					if (trackDate != null) {
						date = (DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
					} else {
						date = item.getDate();
					}
				}

				// Set the name of the track.
				TextView trackNameView = (TextView) findViewById(R.id.title_text);
				if (trackNameView != null) {
					trackNameView.setText(name);
				}
				
				// Set the track count.
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// Shows the 1-based position; index 0 in a 12-item playlist shows 1 of 12.
					String text = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				// Set the publication date.
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				// Set the description.
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (info != null) {
						descriptionText.setText(info);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				// Set the artist.
				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artist is set to "" above, so this always takes the hiding branch.
				if (artist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}				
				
				// Find and display the status of this audio.
				updateCacheStatus(item.getUri());
				
				// Check if a duration exists.
				if (item.getDuration() > 0) {

					// Set the total time based on the selected item.
					setTotalTime(FormatUtils.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						// Example: a duration of 245 gives a max of 245000.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				// Find and display the cached MediaPlayer position.
				updateCachedPosition(item.getUri());

				// Handle the goto current item option.
				updateGotoItem();

				// Handle download states.
				updateDownloadMenu();
				
				// Initialize the playback buttons if the audio service is active.
				if (audioService != null) {
					
					// Update the play buttons state.
					updatePlayButtons(audioService.isPlaying());
					
					// Get the player state.
					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						
						// Display the current progress.
						updateProgress();
						startTimer();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						pauseTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						startTimer();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTimer();
						
						// Display the buffering text if this is a streaming download.
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(currentTrack);
							if (item1 != null && item1.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item1.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				
				// Note that this value is currently unused.
				String text = ActionBarHelper.getTitle(this, titleResId);
				text = "Podcast (" + text + ")";
			}
		}
	}
	
	/**
	 * Shows goto when the service plays this playlist and the displayed track is not the
	 * playlist's current one. The menu is invalidated only when visibility actually changes.
	 */
	final void updateGotoItem() {

		// Handle the goto current item option.
		if (gotoCurrentItem != null) {
			boolean otherItemSelected = gotoCurrentItem.isVisible();
			boolean showOtherItem = (audioService != null && currentTrack != -1 && 
					isPlaylistActive() &&
					(playlist == null || playlist.getCurrentIndex() != currentTrack) ? 
					true : false);
			
			// Update the menu if the settings have changed.
			if (otherItemSelected != showOtherItem) {
				gotoCurrentItem.setVisible(showOtherItem);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Skips ids already in the menu, so branches that add the same entry never duplicate it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		
		if (menu.findItem(id) == null) {
			
			// Add the menu item.
			menu.add(0, id, 0, resId);
		}
	}
	
	/**
	 * Returns "" when there is no playlist. The receivers compare broadcast paths against this
	 * value.
	 */
	final String getCurrentUri() {

		// Get the current item path.
		String path = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				path = item.getUri();
			}
		}
		
		return path;
	}
		
	/**
	 * A null or empty path never counts as the current file.
	 */
	final boolean isCurrentFile(String path) {
		return (path != null && path.length() > 0 && path.equals(getCurrentUri()));
	}
		
	/**
	 * Decision order: live or special items play at once; failed or non-downloadable items do
	 * nothing; cached items play; STREAM mode streams; otherwise the item is downloaded with
	 * autoplay. Each play path sends the seek bar position as SEEK_TO and also stores it as the
	 * cached progress.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The service gets this playlist, a reset and auto-start before any PLAY intent
				// goes out.
				audioService.updatePlaylist();
				
				// Enable auto-start.
				audioService.setCacheEnabled(true);
			}
			
			// Get the selected item.
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				
				// Always play live and special items.
				if (item.isLiveStream() || item.isLocal()) {
					
					Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
					intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", progress);

					// Update the start progress.
					if (audioCacheService != null) {
						audioCacheService.setIndex(item.getUri(), progress);
					}

					// Note the current status as playing.
					showStatus(CacheStatus.PLAYING);
					
					// Start the audio playback service.
					startAndBind(intent);
				} else if (item.isExternalLink() || !item.isDownloadable()) {
					
					// Nothing to play for failed or non-downloadable items.
				} else if (audioCacheService != null) {
					
					if (audioCacheService.isCached(item.getUri())) {
					
						Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
						intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", progress);

						// Update the start progress.
						audioCacheService.setIndex(item.getUri(), progress);						
						
						// Note the current status as playing.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
							showStatus(CacheStatus.STREAMING);							
						} else {
							showStatus(CacheStatus.PLAYING);
						}
						
						// Start the audio playback service.
						startAndBind(intent);
						
					} else if (mode == PlayMode.STREAM) {

						Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
						intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						int progress = getSeekProgress();
						intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", progress);

						// Update the start progress.
						audioCacheService.setIndex(item.getUri(), progress);						
						
						// Note the current status as streaming.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingCached()) {
							showStatus(CacheStatus.PLAYING);							
						} else {
							showStatus(CacheStatus.STREAMING);
						}
						
						// Start the audio playback service.
						startAndBind(intent);
					} else {

						// Check that this can be downloaded.
						if (canDownload(item.getUri())) {

							// Attempt to download the item if a path is defined.
							String filePath = item.getUri();
							// Download needs a non-empty path and available storage. Each failure
							// gets its own toast.
							if (filePath != null && filePath.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setIndex(item.getUri(), getSeekProgress());						
									// The last argument plays the role of the AUTOPLAY extra, so
									// playback starts when the download finishes.
									if (!audioCacheService.download(filePath, false, true)) {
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
	
	/**
	 * Pauses only when the service plays this playlist and this track. PAUSED is recorded in the
	 * cache before the intent is sent.
	 */
	final void pausePlayback() {

		// Pause the playback for the current track.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
			
			// Record that the audio is now paused.
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			
			// Pause the audio playback service.
			Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * false without a cache service. Also false while the file is queued, downloading, downloaded
	 * or playing.
	 */
	private boolean canDownload(String filePath) {
		
		boolean download = false;
		if (audioCacheService != null) {

			// Check the download status.
			CacheStatus status = audioCacheService.getStatus(filePath);
			download = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
		}

		return download;
	}
	
	/**
	 * false without a cache service.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {

			// Check the download status.
			CacheStatus status = audioCacheService.getStatus(filePath);
			queuedOrDownloading = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}

		return queuedOrDownloading;
	}

	private boolean isPlaylistActive() {

		boolean active = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return active;
	}

	/**
	 * Same as isPlaylistActive, plus the service's current track must be the one shown.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack);
	}
	
	/**
	 * startService keeps the service running past an unbind. If already bound, the connection
	 * callback will not fire again, so progress is refreshed here.
	 */
	void startAndBind(Intent intent) {
		
		startService(intent);
		
		if (!serviceBound) {
			
			// Bind to the service.
			serviceBindRequested = true;
			bindService(intent, audioConnection, Activity.BIND_AUTO_CREATE);
		} else {
			
			// The service is already bound, so update the play buttons and progress bar.
			updateProgress();
		}
	}
	
	final void updateDownloadMenu() {
		
		boolean visibilityChanged = false;
		if (audioCacheService != null && playlist != null) {
			String filePath = getCurrentUri();
			
			// Check that this is downloadable but not already in the cache.
			AudioItem item = playlist.getItem(currentTrack);
			boolean visible = (item != null && item.isDownloadable() && !audioCacheService.isCached(filePath));
			
			// Update the download menu item visibility.
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean otherVisible;
				if (visible && canDownload(filePath)) {
					otherVisible = true;
				} else {
					otherVisible = false;
				}
				if (isVisible != otherVisible) {
					downloadItem.setVisible(otherVisible);
					visibilityChanged = true;
				}
			}
			
			// Update the cancel download menu item visibility.
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean otherVisible;
				if (visible && audioCacheService != null && audioCacheService.getStatus(filePath) == CacheStatus.DOWNLOADING) {
					otherVisible = true;
				} else {
					otherVisible = false;
				}
				if (isVisible != otherVisible) {
					cancelDownloadItem.setVisible(otherVisible);
					visibilityChanged = true;
				}
			}

			// Update the delete menu item visibility.
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean otherVisible = false;
				if (audioCacheService.isCached(getCurrentUri())) {
					otherVisible = true;
				}
				if (isVisible != otherVisible) {
					deleteItem.setVisible(otherVisible);
					visibilityChanged = true;
				}
			}
		} else {

			// Disable the download menu item.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				visibilityChanged = true;
			}
			
			// Disable the cancel download menu item.
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				visibilityChanged = true;
			}

			// Disable the delete menu item.
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				visibilityChanged = true;
			}
		}
		
		// The menu is invalidated only when some visibility actually changed.
		if (visibilityChanged) {
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * STOPPED and READY blank the status text; every other status shows its label.
	 */
	final void showStatus(CacheStatus status) {
		
		// Retrieve the status view.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		// Update the status text.
		if (statusText != null) {
			
			// Check if the item is currently stopped.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				
				// Blank the status text.
				statusText.setText("");
			} else {
			
				// Get the status text.
				CharSequence text = status.getLabel(this);
				statusText.setText(text);
			}
		}
	}
	
	final void setStatusText(String text) {
		
		// Retrieve the status view.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		// Update the status text.
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void setTotalTime(String time) {
		
		// Fetch the view reference.
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		// Update the view if available.
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	final void setCurrentTime(String time) {
		
		// Fetch the view reference.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		// Update the view if available.
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	final void resetProgress() {

		// Update the playlist progress.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		// Display the progress.
		if (seekBar != null) {
			
			// Reset the progress.
			seekBar.setProgress(0);
		}
		
		// Update the info text view.
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the seek bar up on every call. When the service is prepared on this track, the live
	 * duration and position are shown. Otherwise the cached position for the displayed item is
	 * shown.
	 */
	final void updateProgress() {
		
		// Fetch the view reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
			// Track if the track matches the current item.
			boolean isTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack);
			
			// Check if the audio service is prepared and that this is the current track.
			if (audioService.isPrepared() && isTrack) {
				
				// Set the duration and progress.
				seekBar.setMax(audioService.getDuration());
				int index = audioService.getPosition();
				if (index > 0) {
					seekBar.setProgress(index);
					setCurrentTime(FormatUtils.formatMillis(index));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				// Update the total time.
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				// Schedule a position update while the player is playing.
				if (audioService.isPlaying()) {
					// Keeps the position ticking one second at a time while playing.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
	
				// Lookup the current track.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}				
				
				// Reset the progress and get the position from the cache.
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getIndex(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or item, only the bar is zeroed; the time text stays.
					seekBar.setProgress(0);
				}
			}
			
			// Update the seek bar listener.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			
			// Update the play buttons. Display the pause button if the current track is playing.
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying && isTrack);
		}
	}

	// Show the pause button while playing, else the play button.
	final void updatePlayButtons(boolean isPlaying) {
		
		// Fetch the view references.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		// Fetch the buttons view reference.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		// Update the buttons if available.
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTime.
	 */
	final void startTimer() {
		
		// Start the progress timer if a progress timer and time text view are available.
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.start();
			
			// Display the time.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	final void pauseTimer() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}

	/** Play button: plays the shown track in the play mode of the preferences. */
	static class PlayClickListener implements View.OnClickListener {
		final Podcast12949_Episode episode;

		PlayClickListener(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void onClick(View v) {
			episode.playWithMode(episode.playMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener {
		final Podcast12949_Episode episode;

		PauseClickListener(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void onClick(View v) {
			episode.pausePlayback();
		}
	}

	/** The only writer of audioService and serviceBound; a new connection refreshes the progress. */
	static class AudioServiceConnection implements ServiceConnection {
		final Podcast12949_Episode episode;

		AudioServiceConnection(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.serviceBound = true;
			episode.serviceBindRequested = false;
			episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
			episode.updateProgress();
		}

		public void onServiceDisconnected(ComponentName name) {
			episode.serviceBound = false;
			episode.serviceBindRequested = false;
			episode.audioService = null;
		}
	}

	/**
	 * The only writer of audioCacheService and cacheBound. A cache file not loaded yet is loaded
	 * (the one onStop saves) and dialog 0 shows meanwhile; else the progress is refreshed.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		final Podcast12949_Episode episode;

		AudioCacheServiceConnection(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheBound = true;
			episode.cacheBindRequested = false;
			episode.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
			if (!episode.audioCacheService.isLoaded()) {
				episode.pendingFlag = true;
				episode.audioCacheService.select("Podcast12949_cache.dat");
				episode.showDialog(0);
			} else {
				episode.pendingFlag = false;
				episode.updateProgress();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			episode.cacheBound = false;
			episode.cacheBindRequested = false;
			episode.audioCacheService = null;
		}
	}

	/** Tick of the progress timer, off the UI thread: the time text is shown once it is hidden. */
	static class TimerCallback implements Runnable {
		final Podcast12949_Episode episode;

		TimerCallback(Podcast12949_Episode episode) {
			this.episode = episode;
		}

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

	/** Moves the seek bar and time with the service's position every second while it plays. */
	static class PositionUpdater implements Runnable {
		final Podcast12949_Episode episode;

		PositionUpdater(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void run() {
			if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying()) {
				int position = episode.audioService.getPosition();
				if (position >= 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatMillis(position));
				}
				episode.seekBar.postDelayed(this, 1000);
			}
		}
	}

	/** A drag of the seek bar seeks the service; the position updates pause while it is held. */
	static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast12949_Episode episode;

		SeekChangeListener(Podcast12949_Episode episode) {
			this.episode = episode;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && episode.audioService != null) {
				episode.audioService.seekTo(progress);
				episode.setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			seekBar.removeCallbacks(episode.positionUpdater);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.audioService.seekTo(seekBar.getProgress());
				seekBar.post(episode.positionUpdater);
			}
		}
	}
}
