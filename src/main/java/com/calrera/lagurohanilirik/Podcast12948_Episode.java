/*
 * Runs the screen for one podcast episode: it shows a track from the current playlist and lets the
 * user play, pause, stop, rewind, stream, download, cancel or delete it. In onStart it fetches the
 * playlist, loads the track, binds to AudioService and AudioCacheService and registers three
 * broadcast receivers; onStop saves the cache, unbinds, unregisters and drops view references, so
 * all of it is set up again on the next start. Both services arrive asynchronously through the
 * connection classes, so methods that call them check audioService or audioCacheService for null
 * first, directly or through a helper. currentTrackIndex, playlist and the two service fields are
 * the shared state read by loadTrack, startPlayback, the menu builders and the receivers.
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

/**
 * Extends the ActionBarSherlock activity, so the options menu uses that library's Menu and
 * MenuItem types while the context menu still uses the platform ones.
 */
public class Podcast12948_Episode extends SherlockActivity
{
	/**  ID of the title for the selected episode. */
	int titleId = -1;
	/** Index of the current track */
	int currentTrackIndex = -1;
	
	/** True if downloading is enabled. */
	private static boolean downloadEnabled = true;
	/** True if sharing is enabled. */
	private boolean shareEnabled = false;
	/** Play mode. */
	PlayMode playMode = PlayMode.STREAM;
	
	/** Progress bar for downloads. */
	ProgressBar downloadProgress;
	
	/**
	 * Shared by all instances; onCreate uses it to resolve the "button_grid" resource for the
	 * action bar.
	 */
	private static ResourceLookup resourceLookup = new ResourceLookup();
	
	/** The seek bar. Don't access this directly, use getSeekBar(). */
	SeekBar seekBar;
	
	/**
	 * Accessor to ensure seekBar is non-null.
	 * 
	 * @return The seekBar
	 */
	final SeekBar getSeekBar()
	{
		// Callers read seekBar directly after calling this, relying on it to fill the field;
		// onStop clears the field so the next call finds the view again.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/** The current playlist. */
	Playlist playlist;
	
	/** Your companion, for background audio loading and playback. */
	AudioService audioService;
	
	/** True if {@link #audioService} is valid. */
	boolean audioServiceBound;
	
	/** Helps to interprocess communicate with {@link #audioService}. */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	
	/** Helps to interprocess communicate with {@link #audioCacheService}. */
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	
	/** Responsbile for receiving notices from {@link #audioService}. */
	private Podcast12948_Episode$AudioServiceReceiver audioServiceReceiver;
	
	/** Responsible for receiving download notices. */
	private Podcast12948_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	/** Responsible for receiving cache notices. */
	private Podcast12948_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	/** Used for scheduling periodic UI updates when tracking playback. */
	private ProgressTimer progressTicker = new ProgressTimer(new TickCallback(this));
	
	/** True if we're in the process of binding to the audio service. */
	private boolean audioServiceBinding;
	
	/** True if we're in the process of binding to the audio cache service. */
	private boolean cacheBinding;
	
	/** The audio cache service. */
	AudioCacheService audioCacheService;
	
	/** True if {@link #audioCacheService} is valid. */
	boolean cacheBound;
	
	// UI
	
	/** Displays the current playback status. */
	private TextView statusText;
	
	/** Displays the current playback position. */
	TextView currentTimeText;
	
	/** Displays the total playback time. */
	private TextView totalTimeText;
	
	/** Background image. */
	private ImageView backgroundImage;
	
	/** Play button. */
	private ImageButton playButton;
	
	/** Pause button. */
	private ImageButton pauseButton;
	
	// Options menu
	private MenuItem goToTrackItem;
	/**
	 * Found in onCreateOptionsMenu; they stay null until the options menu is first created, and
	 * updateMenuItems and onPrepareOptionsMenu skip any that are null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Set by AudioCacheConnection: true when the bound cache reports it has not loaded, false when
	 * it has.
	 */
	boolean mediaReady;
	
	/**
	 * Container of the play and pause buttons; updatePlayButtons swaps its click listener so a tap
	 * on it pauses while playing and plays otherwise.
	 */
	private View buttonsLayout;
	
	/** Posts delayed UI tasks. */
	final Handler handler = new Handler();
	
	/** Schedules UI updates. */
	Runnable positionUpdater = new PositionUpdater(this);
	
	/** Click listeners for the play and pause buttons. */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	/**
	 * Built once per activity; the same listener objects are set on the buttons in onCreate and
	 * swapped onto buttonsLayout by updatePlayButtons.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
    
    /**
     * Shows the track at the given index: fills the title, "x of y", date, description and artist
     * views, the cached status, total time and saved position, refreshes the menus, then mirrors
     * the audio service's player state. Nothing happens without a playlist or when it has no item
     * at that index, so currentTrackIndex only changes to an index that resolves to an item.
     */
    void loadTrack(int track)
    {
    	if (playlist != null)
    	{
    		AudioItem audioItem;
    		audioItem = playlist.getItem(track);
    		
    		if (audioItem != null)
    		{
    			// Set before the views are filled, because getCurrentUri and the menu updates
    			// further down read it.
    			currentTrackIndex = track;
    			
    			final String trackTitle = audioItem.getTitle();
    			final String trackDescription = audioItem.getDescription();
    			
    			String datePublished = "";
    			
    			// A date that DateParser cannot read is shown as the raw string; a missing or
    			// empty date leaves datePublished empty, which hides the date view below.
    			if (audioItem.getDate() != null && audioItem.getDate().length() > 0)
    			{
    				Date dbDate = DateParser.parse(audioItem.getDate());
    				Date now = new Date();
	                
                    // Parsed dates are shown relative to now with a minimum resolution of one
                    // minute, abbreviated months and abbreviated relative words, rather than as an
                    // absolute date.
                    if (dbDate != null)
	                {
	                	// Get the relative time
                        datePublished = DateUtils
	                            .getRelativeTimeSpanString(
	                            		dbDate.getTime(),
	                            		now.getTime(),
	                            		DateUtils.MINUTE_IN_MILLIS,
	                            		DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
	                            .toString();
	                }
	                else
	                {
	                	datePublished = audioItem.getDate();
	                }
	            }
    			
    			final String artistName = "";
    			
    			final TextView titleLabel = (TextView) findViewById(R.id.title_text);
    			if (titleLabel != null)
    			{
    				titleLabel.setText(trackTitle);
    			}
    			
    			final TextView trackLabel = (TextView) findViewById(R.id.track_text);
    			if (currentTrackIndex != -1 && playlist != null)
    			{
    				// Shown one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
    				// format.
    				final String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
    				if (trackLabel != null)
    				{
    					trackLabel.setText(trackText);
    					trackLabel.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (trackLabel != null)
    				{
    					trackLabel.setVisibility(View.GONE);
    				}
    			}
    			
    			final TextView dateLabel = (TextView) findViewById(R.id.date_text);
    			if (datePublished != null && datePublished.length() > 0)
    			{
    				if (dateLabel != null)
    				{
    					dateLabel.setText(datePublished);
    					dateLabel.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (dateLabel != null)
    				{
    					dateLabel.setVisibility(View.GONE);
    				}
    			}
    			
    			final TextView descriptionLabel = (TextView) findViewById(R.id.description_text);
    			if (descriptionLabel != null)
    			{
    				// A null description gets the no_description string; an empty one is shown as
    				// it is.
    				if (trackDescription != null)
	    			{
	        			descriptionLabel.setText(trackDescription);
	    			}
	    			else
	    			{
	    				descriptionLabel.setText(getString(R.string.no_description));
	    			}
    			}
    			
    			final TextView artistHeaderLabel = (TextView) findViewById(R.id.artist_heading);
    			final View artistDivider = findViewById(R.id.artist_line);
    			final TextView artistLabel = (TextView) findViewById(R.id.artist_text);
    			// artistName is the empty string set above, so this takes the else branch and
    			// hides the artist heading, divider and label.
    			if (artistName.length() > 0)
    			{
    				if (artistHeaderLabel != null)
    				{
    					artistHeaderLabel.setVisibility(View.VISIBLE);
    				}
    				
    				if (artistDivider != null)
    				{
    					artistDivider.setVisibility(View.VISIBLE);
    				}
    				
    				if (artistLabel != null)
    				{
    					artistLabel.setText("");
    					artistLabel.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (artistHeaderLabel != null)
    				{
    					artistHeaderLabel.setVisibility(View.GONE);
    				}
    				if (artistDivider != null)
    				{
    					artistDivider.setVisibility(View.GONE);
    				}
    				if (artistLabel != null)
    				{
    					artistLabel.setVisibility(View.GONE);
    				}
    			}
    			
    			// Set the status message from the cache.
    			refreshCacheStatus(audioItem.getUri());
    			
    			// Set the total time, if provided.
    			if (audioItem.getDuration() > 0)
    			{
    				// Item durations are in seconds while the seek bar works in milliseconds: a 90
    				// second item shows formatSeconds(90) and sets the bar max to 90000. With no
    				// positive duration the previous max and total time are left as they were.
    				setTotalTime(FormatUtils.formatSeconds(audioItem.getDuration()));
    				
    				if (getSeekBar() != null)
    				{
    					seekBar.setMax(audioItem.getDuration() * 1000);
    				}
    			}
    			
    			// Restore progress from the cache
    			restoreProgress(audioItem.getUri());
    			
    			// Both only touch menu items found in onCreateOptionsMenu, so before the options
    			// menu exists they change nothing.
    			updateGotoMenu();
    			updateMenuItems();
    					
    			// Reflect the current state of the audio service.
    			if (audioService != null)
    			{
    				// Update the play/pause buttons.
    				updatePlayButtons(audioService.isPlaying());
    				
    				// Reflect the current state of the media player.
    				final PlayerState playerState = audioService.getState();
    				// Same handling as AudioServiceReceiver's STATE_CHANGED branch, so opening a
    				// track while the service is already running shows matching buttons, ticker
    				// and status.
    				if (playerState == PlayerState.Playing)
    				{
    					updateSeekBar();
    					startProgressTicker();
    					showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
    				}
    				else if (playerState == PlayerState.Paused)
    				{
    					stopProgressTicker();
    					showStatus(CacheStatus.PAUSED);
    				}
    				else if (playerState == PlayerState.Stopped)
    				{
    					resetProgress();
    					startProgressTicker();
    					showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
    				}
    				else if (playerState == PlayerState.Preparing)
					{
    					startProgressTicker();
    					if (playlist != null)
    					{
    						final AudioItem playerTrack = playlist.getItem(currentTrackIndex);
							if (playerTrack != null && playerTrack.isDownloadable())
							{
								if (audioCacheService == null || !audioCacheService.isCached(playerTrack.getUri()))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
    					}
					}
    			}
    			
    			final String category = "Podcast" + " (" + ActionBarHelper.getTitle(this, titleId) + ")";
    		}
    	}
    }
    
    // Returns the cached status of the file, or the fallback if the cache has none.
    final CacheStatus resolveCacheStatus(String filename, CacheStatus fallback)
    {
    	// Gives the cache's own status unless it has none: with no cache bound, or the cache
    	// answering NONE, the caller's fallback is returned; for example PLAYING is shown when the
    	// cache knows nothing of the file, but a cached DOWNLOADED status is shown instead of it.
    	CacheStatus status;
    	
    	if (audioCacheService != null)
    	{
    		status = audioCacheService.getStatus(filename);
    	}
    	else
    	{
    		status = CacheStatus.NONE;
    	}
    	
    	return (status == CacheStatus.NONE ? fallback : status);
    }
    
    // Wrapper to start the audio service
	void startAudioService(Intent play)
	{
        // Start it, and bind if we're not already bound.
		startService(play);
	    // startService keeps the service running apart from the binding and delivers the PLAY
	    // intent; the bind is only made while unbound, and when already bound the seek bar is
	    // synced now instead of from AudioServiceConnection.
	    if (!audioServiceBound)
	    {
        	audioServiceBinding = true;
        	bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    else
	    {
	    	updateSeekBar();
	    }
	}
	
	// Adds a menu item if it doesn't exist.
	private static void addMenuItem(ContextMenu menu, int menuId, int textResId)
	{
    	// An id already in the menu is left alone rather than added a second time; the ids 11 to
    	// 19 are the ones onContextItemSelected switches on.
    	if (menu.findItem(menuId) == null)
    	{
    		menu.add(0, menuId, 0, textResId);
    	}
	}
	
	// Updates the status text.
	void showStatus(CacheStatus status)
	{
		// The status view is looked up lazily and kept; onStop clears the field so it is found
		// again after a restart.
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text); 
		}
		
		if (statusText != null)
		{
			// STOPPED and READY blank the line; every other status shows the text its getLabel
			// returns.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}
	
	// Plays the current playlist and track.
	void startPlayback(PlayMode playMode)
	{
		// Needs a playlist and a current index it accepts. Local, asset and live items are played
		// directly; other downloadable items need the cache service and are then played from the
		// cache, streamed, or downloaded first, depending on the cache state and playMode; an item
		// that is neither does nothing.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
        {
			// Is the audio service bound?
            if (audioService != null)
        	{
        		// Hand the playlist to the service.
        		audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setCacheEnabled(true);
        	}
        	
        	final AudioItem audioItem = playlist.getItem(currentTrackIndex);
        	if (audioItem != null)
        	{
        		// Local files, bundled assets and live streams bypass the cache and go straight to
        		// the audio service.
        		if (audioItem.isLocal() || audioItem.isAsset() || audioItem.isLiveStream())
        		{
                	final Intent play = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), 
                            AudioService.class);
        			// Used by the audio service to track state changes to the current playlist.
        	    	play.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
        	    	play.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
        	    	
        	    	// Tell it where to start playback
        	    	final int position = getSeekPosition();
                	// The seek bar holds milliseconds, so SEEK_TO resumes from wherever the bar
                	// shows, or 0 with no seek bar; the same value is stored in the cache as the
                	// track's last position.
                	play.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
        			
                	// Tell the cache service the last playback position
                	if (audioCacheService != null)
                	{
                		audioCacheService.setIndex(audioItem.getUri(), position);
                	}
                	
                	// Update status text.
                	showStatus(CacheStatus.PLAYING);
                	
                    // The status is set before the service is started, so the line reads PLAYING
                    // until the service's own state broadcasts replace it.
                    startAudioService(play);
        		}
                else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
                {
                	// Do we have a cache service?
                	if (audioCacheService != null)
                	{
                		// Already cached?
                    	if (audioCacheService.isCached(audioItem.getUri()))
                    	{
                        	final Intent play = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), 
    	                            AudioService.class);
                			// Used by the audio service to track state changes to the current playlist.
                	    	play.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
                	    	play.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

                	    	final int position = getSeekPosition();
                        	play.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
                			
                        	// Tell the cache service the last playback position
                        	audioCacheService.setIndex(audioItem.getUri(), position);
                        	
                        	// If the service is streaming this track, say so.
                    		if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
                        	{
            	                showStatus(CacheStatus.STREAMING);
                        	}
                    		else
                    		{
            	                showStatus(CacheStatus.PLAYING);
                    		}
                        	
                        	startAudioService(play);
                    	}
                    	else
                    	{
                	    	// This playMode is the parameter, not the field: the context menu's
                	    	// stream item passes STREAM, while the play button and the play item
                	    	// pass the field read from preferences.
                	    	if (playMode == PlayMode.STREAM)
                	    	{
                        		final Intent play = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), 
        	                            AudioService.class);
                    			// Used by the audio service to track state changes to the current playlist.
                    	    	play.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
                    	    	play.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

                    	    	final int position = getSeekPosition();
                            	play.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", position);
                    			
                            	// Tell the cache service the last playback position
                            	audioCacheService.setIndex(audioItem.getUri(), position);
                            	
                            	// If the service is playing this track from the cache, say so.
                        		if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingCached())
                            	{
                				    showStatus(CacheStatus.PLAYING);
                            	}
                        		else
                        		{
                				    showStatus(CacheStatus.STREAMING);
                        		}
                        	
                            	startAudioService(play);
                	    	}
                	    	else if (isDownloadable(audioItem.getUri()))
                	    	{
                	    		// Reached when not streaming and the cache status is none of
                	    		// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; in those states
                	    		// nothing is started and no message is shown.
                	    		final String filename = audioItem.getUri();
                				// Sanity checks
                				if (filename != null && filename.length() > 0)
                				{
                					// Make sure we can download the file.
                					if (StorageUtils.isExternalStorageAvailable())
                					{
                						// Tell the cache service the last playback position
                						int position = getSeekPosition();
                						// The bar's position is stored first, so the cache holds
                						// it for this uri whether or not the download then starts.
                						audioCacheService.setIndex(audioItem.getUri(), position);

                						// Start downloading the file and play it when done.
                						if (!audioCacheService.download(filename, false, true))
                						{
                							// A false result only raises a toast; the status line
                							// is not changed.
                							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                							toast.show();
                						}
                					}
                					else
                					{
                						Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                						toast.show();
                					}
                				}
                	    	}
                    	}
                	}
                	else
                	{
                		// Downloadable items cannot be played at all until the cache service is
                		// bound, even when streaming was asked for.
                		Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
            			toast.show();
                	}
                }
        	}
        }
	}
	
	// Syncs the play buttons to the current state of the audio service.
	void updatePlayButtons(boolean playing)
	{
		// Buttons and container are looked up lazily; when both buttons exist exactly one of them
		// is visible, and the container's click listener follows the same state.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		if (buttonsLayout != null)
		{
			if (playing)
			{
				buttonsLayout.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsLayout.setOnClickListener(playClickListener);
			}
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
	
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	// True if the track should be downloaded
	private boolean isDownloadable(String filename)
	{
		// Returns true unless the cache already has the file QUEUED, DOWNLOADING, DOWNLOADED or
		// PLAYING; for example NONE or CANCELLED give true. Without a bound cache it is false, so
		// the download choices that depend on it stay hidden.
		boolean downloadable = false;
		
		// Check the cache service
		if (audioCacheService != null)
		{
			final CacheStatus status = audioCacheService.getStatus(filename);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && 
					status != CacheStatus.PLAYING)
			{
				downloadable = true;
			}
		}
		
		return downloadable;
	}
	
	// Determines if the current service playlist is assigned to this activity.
	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this screen's playlist, whatever track it is on;
		// isCurrentTrackActive also needs the track index to match.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	// True if a download is in the cache queue
	private boolean isDownloadPending(String filename)
	{
		// True only while the cache reports QUEUED or DOWNLOADING; false with no cache bound.
		boolean pending = false;
		
		// Check the cache service
		if (audioCacheService != null)
		{
			final CacheStatus status = audioCacheService.getStatus(filename);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			{
				pending = true;
			}
		}
		
		return pending;
	}
	
	// True if the current service track is assigned to this activity.
	private boolean isCurrentTrackActive()
	{
		// Requires the service's playlist to be this one and its track index to equal the
		// displayed track, so pausing and the playing state shown in menus apply only to the track
		// on screen.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
			audioService.getTrackIndex() == currentTrackIndex);
	}
	
	// True if the URI matches the current URI
	final boolean isCurrentUri(String filename)
	{
		// getCurrentUri returns an empty string when nothing is loaded, and the length check keeps
		// an empty name from matching it.
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
	}	
	
	// Pauses playback.
	final void pausePlayback()
	{
		// Only pauses when the service is on this exact track; the cache is told PAUSED first,
		// then the PAUSE action is sent through startService.
		if (audioService != null && playlist != null)
		{
			final boolean trackActive = isCurrentTrackActive();
			
			if (trackActive)
			{
				// Update the status
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				
				// Signal the service to pause.
				startService(new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(), 
					AudioService.class));
			}
		}
	}
	
	/**
	 * Writes free text to the same status view that showStatus uses, for messages that are not a
	 * CacheStatus label, such as buffering, download progress and error details.
	 */
	final void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text); 
		}
		
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Current seek bar value in milliseconds, or 0 when there is no seek bar; used as the start
	 * position for PLAY intents and as the position stored in the cache.
	 */
	private int getSeekPosition()
	{
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Does nothing without a bound cache, so the status line keeps whatever it showed before.
	 */
	final void refreshCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(filename);
			showStatus(status);
		}
	}
	
	/**
	 * Returns an empty string rather than null when there is no playlist or no item at
	 * currentTrackIndex, so callers can compare it without a null check.
	 */
	final String getCurrentUri()
	{
		if (playlist == null)
		{
			return "";
		}
		
		final AudioItem audioItem = playlist.getItem(currentTrackIndex);
		return (audioItem != null ? audioItem.getUri() : "");
	}
	
	// Get the current progress from the audio cache
	final void restoreProgress(String filename)
	{
		// Saved positions are milliseconds; 0 or less leaves the seek bar and time as they are,
		// for example after the track was last rewound to 0.
		if (audioCacheService != null)
		{
			int savedPosition = audioCacheService.getIndex(filename);
			if (savedPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTime(FormatUtils.formatMillis(savedPosition));
				}
			}
		}
	}
	
	// Enables / disables the "go to track" option
	final void updateGotoMenu()
	{
		// Shows the item when the service is on this screen's playlist but the playlist's current
		// index differs from the displayed track, for example while viewing track 2 with index 5
		// current. The menu is only invalidated when the visibility actually changes.
		if (goToTrackItem != null)
		{
			// Check current state
			boolean itemEnabled = goToTrackItem.isVisible();
			boolean status = false;
			
			if (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying())
			{
				if (playlist == null || playlist.getCurrentIndex() != currentTrackIndex)
				{
					status = true;
				}
			}
			
			// Set to new state
			Playlist playlistCopy = playlist;
			AudioService serviceCopy = audioService;
			if (itemEnabled != status)
			{
				goToTrackItem.setVisible(status);
				invalidateOptionsMenu();
			}
		}
	}
	
	// Reflect the total time.
	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total); 
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache: download shows when the
	 * item is downloadable, not cached and not queued, downloading, downloaded or playing; cancel
	 * only while DOWNLOADING; delete whenever the file is cached. Without a cache or playlist all
	 * three are hidden. The menu is invalidated once, and only if some item changed.
	 */
	final void updateMenuItems()
	{
		boolean refresh = false;
		
		// Are we downloadable?
		if (audioCacheService != null && playlist != null)
		{
			final String filename = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(currentTrackIndex);
			final boolean downloadable = 
        			(audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(filename));
			
			if (downloadItem != null)
			{
				final boolean itemEnabled = downloadItem.isVisible();
				// Example: cache status NONE for an uncached downloadable item shows download;
				// QUEUED hides it even though the file is not cached yet.
				final boolean status = (downloadable && isDownloadable(filename));
				if (itemEnabled != status)
				{
					downloadItem.setVisible(status);
					refresh = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				final boolean itemEnabled = cancelDownloadItem.isVisible();
				final boolean status = (downloadable && audioCacheService != null && 
					audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING);
				if (itemEnabled != status)
				{
					cancelDownloadItem.setVisible(status);
					refresh = true;
				}
			}
			
			if (deleteItem != null)
			{
				final boolean itemEnabled = deleteItem.isVisible();
				final boolean status = audioCacheService.isCached(getCurrentUri());
				if (itemEnabled != status)
				{
					deleteItem.setVisible(status);
					refresh = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refresh = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		
		if (refresh)
		{
			invalidateOptionsMenu();
		}
	}
	
	// Reflect the current time.
	final void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current); 
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}
	
	// Clears the progress bar and current time. 
	final void resetProgress()
	{
		// Only the progress and the current time are reset; the bar's max and the total time keep
		// the track's values.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	// Syncs the seek bar with the audio service.
	final void updateSeekBar()
	{
		// Always finds the view again rather than going through getSeekBar, then takes one of two
		// sources: the live player when it is prepared on this track, otherwise the position the
		// cache saved for the displayed track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			boolean trackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.getTrackIndex() == currentTrackIndex);
			
			// If the media player was started, reflect the specified track
			if (audioService.isPrepared() && trackActive)
			{
				// Set the current position and total time
				seekBar.setMax(audioService.getDuration());
				
				// Max and progress both come from the service in milliseconds, so here the bar
				// follows the real player rather than the item's declared duration.
				final int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				final int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(FormatUtils.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				
				// While playing, PositionUpdater starts a one second cycle that keeps moving the
				// bar; when not playing nothing is scheduled.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				// Reflect the cached position of the track
				final AudioItem audioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					// The cache keeps a millisecond position per uri, written from
					// POSITION_CHANGED broadcasts and before playback starts; 0 or less resets the
					// bar and time to zero.
					final int position = audioCacheService.getIndex(audioItem.getUri());
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// With no cache or item only the bar is reset; the time text keeps its last
					// value.
					seekBar.setProgress(0);
				}
			}
			
			// Track user seeks.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			
			// Set the play button state
			updatePlayButtons(audioService.isPlaying() && trackActive);
		}
	}
	
	// Stops the progress ticker.
	final void stopProgressTicker()
	{
		if (progressTicker != null)
		{
			progressTicker.stop();
		}
	}
	
	// Starts the progress ticker. 
	final void startProgressTicker()
	{
		// currentTimeText is filled in only by setCurrentTime, so the ticker does not start until
		// a time has been shown once; starting also makes the time visible.
		if (progressTicker != null && currentTimeText != null)
		{
			progressTicker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	// Finishes the activity on back.
	@Override
	public void onBackPressed()
	{
		LifecycleHooks.onBackPressed(this);
		
		finish();
	}
	
	// Called when a context menu item is selected.
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	// Handles the ids added by onCreateContextMenu. Without a bound cache, download and delete
    	// requests go to AudioCacheService as intents through startService; cancel has no such
    	// path and does nothing then. Every handled id returns true.
    	boolean result = false;
    	
	    // Handle menu selection
	    switch (item.getItemId())
	    {
            case 11: // R.string.audio_context_menu_download_and_play
            {
				if (audioCacheService != null)
				{
					// The third argument is true here and false for the plain download below,
					// matching the AUTOPLAY extra each sends when the cache is not bound.
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					final Intent download = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
					// Start playback after downloading.
					download.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
					
					startService(download);
				}

            	result = true;
                break;
            }
            case 12: // R.string.audio_context_menu_download
            {
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					final Intent download = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
					
					startService(download);
				}

            	result = true;
                break;
            }
            case 13: // R.string.audio_context_menu_cancel_download
            {
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
			
            	result = true;
                break;
            }
            case 14: // R.string.audio_context_menu_stream
            {
            	startPlayback(PlayMode.STREAM);
            	
            	result = true;
                break;
            }
            case 15: // R.string.audio_context_menu_play
            {
            	startPlayback(playMode);
            	
            	result = true;
                break;
            }
            case 16: // R.string.audio_context_menu_pause
            {
            	if (isCurrentTrackActive())
            	{
            		pausePlayback();
            	}
            	
                result = true;
                break;
            }
            case 17: // R.string.audio_context_menu_stop
        	{
        		// Stop playback.
        		if (isPlaylistPlaying())
        		{
        			startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), 
			            AudioService.class));
        		}
            	
            	result = true;
                break;
            }
            case 18: // R.string.audio_context_menu_rewind
            {
        		// Change to the new position.
        		if (isPlaylistPlaying())
        		{
        			// Seeks the service and resets the saved index of the playlist's current item,
        			// which may differ from the displayed track; the bar is only reset when the
        			// displayed track is the one playing.
        			audioService.seekTo(0);
        			
        			if (audioCacheService != null && playlist != null)
        			{
        				final AudioItem currentItem = playlist.getCurrentItem();
        				if (currentItem != null)
        				{
        					audioCacheService.setIndex(currentItem.getUri(), 0);
        				}
        			}
        			
        			if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
        		}
            	
            	result = true;
                break;
            }
            case 19: // R.string.audio_context_menu_delete
            {
				if (audioCacheService != null)
				{
					audioCacheService.deleteAudio(getCurrentUri());
				}
				else
				{
					final Intent delete = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
					
					startService(delete);
				}
	        	
            	result = true;
                break;
            }
            default:
            {
                result = super.onContextItemSelected(item);
				break;
			}
	    }
	    
	    return result;
	}
	
	// Called when the activity is first created. 
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or every lookup returns
		// null.
		setContentView(R.layout.podcast_episode_podcast12948);
		
		// Set the status text color.
		final TextView statusLabel = (TextView) findViewById(R.id.status_text);
		if (statusLabel != null)
		{
			try
			{
				// A color string ColorParser rejects leaves the layout's text color in place,
				// since the exception is caught and ignored.
				statusLabel.setTextColor(ColorParser.parseColor("#fff2fe"));
			}
			catch (IllegalArgumentException e)
			{}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button, or their container, opens the context menu
			// that onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null)
		{
			registerForContextMenu(buttonsLayout);
		}

		// Set up the action bar.
		if (this.titleId == -1)
		{
			// The title id comes from the activity name; a negative result makes the action bar
			// show the app name instead.
			this.titleId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12948");
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, true, 
				resourceLookup.getResourceId(this, 
					"button_grid"));

    		if (this.titleId >= 0)
    		{
    			ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
    		}
    		else
    		{
    			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
    		}
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, 
				getResources(), R.drawable.podcast12948_background_image);
		}
		final View frostingLayout = findViewById(R.id.background_frosting);
		if (frostingLayout != null)
		{
			frostingLayout.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is kept until onStart, which calls loadTrack with it once the
			// playlist has been fetched.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
		}
		
		if (playlist != null && currentTrackIndex == -1)
		{
			// Check for the start parameters.
	        final Intent intent = getIntent();
	        if (intent != null)
	        {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast12948_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(trackIndex);
	        }
		}
		
		LifecycleHooks.onCreate(this);
                    	
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	// Build a context menu dynamically.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// Built fresh on each long press. Only the header is added unless both the cache service
    	// and a playlist are available. Download, download-and-play, cancel and stream are offered
    	// only for downloadable, uncached items; play, pause, stop, rewind and delete depend on
    	// the service state, the seek bar and the cache.
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	if (menu != null)
    	{
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		
    		if (audioCacheService != null && playlist != null)
    		{
        		final AudioItem audioItem = playlist.getItem(currentTrackIndex);
    			final boolean downloadable = (audioItem != null && audioItem.isDownloadable() && 
				    !audioCacheService.isCached(getCurrentUri()));
    			
    			if (downloadable)
    			{
    				// Both download entries need downloading enabled and a cache status outside
    				// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; cancel needs QUEUED or
    				// DOWNLOADING.
    				if (downloadEnabled && isDownloadable(getCurrentUri()))
    				{
    					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	    				addMenuItem(menu, 12, R.string.audio_context_menu_download);
    				}
    				
					if (isDownloadPending(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
    			}

				if (downloadable)
				{
					// Check the cache service
					boolean streamable = true;
					
					final String filename = getCurrentUri();
					if (audioCacheService != null)
					{
						final CacheStatus status = audioCacheService.getStatus(filename);
						// Stream is hidden once the cache reports the file in use: for example
						// NONE shows it, while DOWNLOADING or PAUSED hide it.
						if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || 
							status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING ||
							status == CacheStatus.PAUSED)
						{
							streamable = false;
						}
					}
					
					if (streamable)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
				}
    			
				// For downloadable, uncached items only pause is offered here, and only while this
				// track is playing; starting them is left to the stream and download entries.
				if (downloadable)
				{
					// Pause if playing.
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}
				else if (audioService != null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
			    	// Pause if playing.
			    	if (isCurrentTrackActive() && audioService.isPlaying())
			        {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			        }
				}
				else
				{
					// Reached only with no service bound, so isCurrentTrackActive is false and the
					// or short-circuits: play is added without calling audioService.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				
				// Stop needs this track playing or paused; both branches apply the same test.
				if (downloadable)
				{
		        	// Stop if there's something to stop.
		        	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
		        	{
		        		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
				}
				else
				{
		        	// Stop if there's something to stop.
		        	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
		        	{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
				}
				
				// Reads the field directly, so after onStop cleared it and before the seek bar is
				// looked up again, no rewind item is offered.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
					
				// Show delete option if there's something to delete.
				if (audioCacheService.isCached(getCurrentUri()))
		        {
					// Delete is offered for any cached file, downloadable or not.
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		        }
    		}
    	}
    }
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 0 is the one AudioCacheConnection shows when the bound cache has not loaded;
		// other ids go to the default.
		switch(id)
		{
			case 0:
			{
				dialog = DialogFactory.create(this);
				break;
			}
			default:
			{
		    	dialog = super.onCreateDialog(id);
		    	break;
		    }
		}
		
		return dialog;
	}
	
	// Create the options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Stores the item references that updateMenuItems, updateGotoMenu and onPrepareOptionsMenu
		// later show or hide.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		deleteItem = menu.findItem(R.id.delete);
        
        // Set up sharing, if enabled.
		if (shareEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
    	        final ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
    			if (actionProvider != null)
    			{
    		        actionProvider.setShareHistoryFileName("share_history.xml");
    		        
    				// Set the share intent
    				String infoString = "";
    				final String title = getTitle().toString();
    				
    				if (playlist != null)
    				{
	    				final AudioItem audioItem = playlist.getItem(currentTrackIndex);
	    				if (audioItem != null)
	    				{
							final String trackTitle = audioItem.getTitle();
							final String artist = audioItem.getArtist();
							final String album = audioItem.getAlbum();
							final String datePublished = audioItem.getDate();
							final boolean hasArtist = (artist != null && artist.length() > 0);
							final boolean hasAlbum = (album != null && album.length() > 0);
							final boolean hasDatePublished = (datePublished != null && datePublished.length() > 0);
							
							// Builds text of the form title (artist, album, date) uri, skipping
							// missing parts: title T with artist A and no album or date gives "T
							// (A) " followed by the uri. A date DateParser cannot read is dropped,
							// so a track whose only extra is such a date gives "T () " and the
							// uri.
							infoString = trackTitle;
							if (hasArtist || hasAlbum || hasDatePublished)
							{
								infoString += " (";
								if (hasArtist)
								{
									infoString += artist;
									if (hasAlbum)
									{
										infoString += ", " + album;
									}
									if (hasDatePublished)
									{
										final Date dbDate = DateParser.parse(datePublished);
										if (dbDate != null)
										{
											infoString += ", " + DateUtils.formatDateTime(this, dbDate.getTime(), DateUtils.FORMAT_SHOW_DATE | 
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbum)
								{
									infoString += album;
									if (hasDatePublished)
									{
										final Date dbDate = DateParser.parse(datePublished);
										if (dbDate != null)
										{
											infoString += ", " + DateUtils.formatDateTime(this, dbDate.getTime(), DateUtils.FORMAT_SHOW_DATE | 
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDatePublished)
								{
									final Date dbDate = DateParser.parse(datePublished);
									if (dbDate != null)
									{
										infoString += DateUtils.formatDateTime(this, dbDate.getTime(), DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								infoString += ")";
							}
							infoString += " ";
	    					infoString += audioItem.getUri();
	    				}
    				}
    				else
    				{
	    				// Without a playlist the activity title is shared instead of track
	    				// details.
	    				infoString = title;
    				}
    				
	    			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    			shareIntent.setType("text/plain");
	    			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, infoString));

	    	        actionProvider.setShareIntent(shareIntent);
    			}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The shared menu items are inflated after this screen's own, then the superclass result
		// is returned.
		ActionBarHelper.inflateCommonMenu(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	protected void onDestroy()
	{
		// LifecycleHooks run before the superclass teardown; afterwards the background image's
		// drawables are released and the reference dropped.
		LifecycleHooks.onDestroy(this);
		
		super.onDestroy();
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	// Called when the activity is relaunched while it is already running.
	@Override
	protected void onNewIntent(final Intent intent)
	{
    	if (intent != null)
    	{
	        // setIntent makes later getIntent calls, such as the one in onStart, see this intent.
	        this.setIntent(intent);
	        
	        // Is there a playlist?
	        Playlist playlistCopy = Podcast12948_PlaylistManager.getCurrentPlaylist();
	    	// The manager's playlist replaces the held one only when it returns one; a missing
	    	// TRACK_INDEX keeps the track on screen.
	    	if (playlistCopy != null)
	    	{
	    		playlist = playlistCopy;
	    	}
	        
	        final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1)
	        {
				loadTrack(trackIndex);
	        }
    	}
	}
	
	// Menu option handler.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		        
	    // Handle menu selection
	    switch (item.getItemId())
	    {
	        case R.id.stop:
	        {
        		// Stop if there's something to stop.
	        	if (isPlaylistPlaying())
	        	{
        			// Stop only requires the service to be on this playlist, not on the displayed
        			// track.
        			startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), 
			            AudioService.class));
	    		}
	        	
	        	result = true;
	            break;
	        }
	        case R.id.preferences:
	        {
		    	// Open preferences
		    	startActivity(new Intent(this, PodcastPreferences.class));
		    	
	        	result = true;
	            break;
	        }
            case R.id.download:
            {
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					// Start downloading the file with the intent service
					final Intent download = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
					
					startService(download);
				}
            	
            	result = true;
                break;
            }
            case R.id.cancel_download:
            {
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}

            	result = true;
                break;
            }
            case R.id.goto_current_track:
            {
        		// Switch to the track that the playlist marks as current.
            	if (playlist != null)
            	{
            		// Jumps to the playlist's own current index; -1 means it has none and a toast
            		// says so.
            		final int trackIndex = playlist.getCurrentIndex();
            		if (trackIndex != -1)
            		{
            			// Go to the current track.
            			loadTrack(trackIndex);
            		}
            		else
            		{
	        			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	        			toast.show();
            		}
            	}
            	else
            	{
        			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        			toast.show();
            	}
            	
            	result = true;
                break;
            }
            case R.id.rewind:
            {
        		// Change to the new position.
        		if (isPlaylistPlaying())
        		{
        			audioService.seekTo(0);
        			
        			if (audioCacheService != null && playlist != null)
        			{
        				final AudioItem currentItem = playlist.getCurrentItem();
        				if (currentItem != null)
        				{
        					audioCacheService.setIndex(currentItem.getUri(), 0);
        				}
        			}
        			
        			if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
        		}
            	
            	result = true;
                break;
            }
            case R.id.delete:
            {
				if (audioCacheService != null)
				{
					audioCacheService.deleteAudio(getCurrentUri());
				}
				else
				{
					// Tell the cache service to delete the audio
					final Intent delete = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
					
					startService(delete);
				}
            	
            	result = true;
                break;
            }
            default:
            {
                // ActionBarHelper handles the shared items first; only ids it does not handle
                // reach the superclass.
                result = ActionBarHelper.handleMenuItem(this, item);
                
                if (!result)
                {
                	result = super.onOptionsItemSelected(item);
                }
		    	break;
			}
	    }
	
		return result;
	}
	
    @Override
    protected void onPause()
    {
    	LifecycleHooks.onPause(this);
    	
        super.onPause();
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
    
	// Updates menu items before they are displayed.
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Runs each time the menu is about to show, so visibility is recomputed here from the
		// current state and replaces what updateMenuItems last set. Cancel uses isDownloadPending,
		// so it also shows while QUEUED.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				// Example: the service on this playlist with current index 5 while track 2 is
				// shown makes it visible; index -1 or 2 hides it.
				goToTrackItem.setVisible(result && trackIndex != -1 && 
						trackIndex != currentTrackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			final String filename = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(currentTrackIndex);
			final boolean downloadable = 
					(audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(filename));
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && isDownloadable(filename));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(filename));
			}
			
			if (deleteItem != null)
			{
				// Unlike updateMenuItems, delete here also requires the item to be downloadable.
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(filename));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        
        LifecycleHooks.onResume(this);
    }
    
	// Called before a configuration change.
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Object object = super.onRetainNonConfigurationInstance();
		
		return object;
	}
	
	// Save instance state.
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Read back in onCreate, so onStart reloads the same track after the activity is
		// recreated.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        LifecycleHooks.onStart(this);
        
        // Is there a playlist?
    	if (playlist == null)
    	{
    		// Fetched only when none is held; a playlist set earlier by onNewIntent is kept.
    		playlist = Podcast12948_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast12948_PlaylistManager.getCurrentPlaylist();
			final Playlist playlistCopy = playlist;
    	}
    	
    	if (playlist != null)
	    {
    		// A saved or already shown index comes first; otherwise the launch intent's
    		// TRACK_INDEX is used, and -1 there leaves the screen without a track.
    		if (currentTrackIndex != -1)
	        {
	        	loadTrack(currentTrackIndex);
	        }
    		else
    		{
		        // Check for the start parameters.
		        final Intent intent = getIntent();
		        if (intent != null)
		        {
		        	final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (trackIndex != -1)
		        	{
	        			loadTrack(trackIndex);
		        	}
		        }
    		}
	    }
    	
        // Check the play mode preference.
        playMode = PodcastPreferences.getPlayMode(this);
	                		    	
	    // Start the audio service.
	    if (!audioServiceBound && !audioServiceBinding)
	    {
        	// Set before bindService so this guard does not bind again while the connection is
        	// still pending; AudioServiceConnection clears it.
        	audioServiceBinding = true;
        	Intent play = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, getApplicationContext(), 
	            AudioService.class);
        	// Tell the audio service the player type.
        	play.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
        	
	        // BIND_AUTO_CREATE creates the service if needed; audioService arrives later through
	        // AudioServiceConnection, so the loadTrack above runs without it.
	        bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    // Start the audio cache service.
	    if (!cacheBound && !cacheBinding)
	    {
        	cacheBinding = true;
        	Intent start = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, getApplicationContext(), 
	            AudioCacheService.class);
	        // Same pattern for the cache; its connection then selects this screen's cache file and
	        // either refreshes the seek bar or shows dialog 0.
	        bindService(start, audioCacheConnection, Context.BIND_AUTO_CREATE);
	    }
	                    		    
        // Register a broadcast receiver for interesting intents.
        if (audioServiceReceiver == null)
        {
            // Registered in onStart and unregistered in onStop, so these broadcasts reach the
            // screen only while it is started; the null check keeps a receiver from being
            // registered twice.
            final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
    		filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Podcast12948_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {	            
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
    	
    	// Register for file download notifications.
    	if (fileDownloaderReceiver == null)
    	{
            final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
            fileDownloaderReceiver = new Podcast12948_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)
            {
            	registerReceiver(fileDownloaderReceiver, filter);
            }
    	}
    	
    	// Register for cache notifications.
    	if (audioCacheReceiver == null)
    	{
            // Includes DOWNLOADING and LOADED, which only refresh the menus in the receiver.
            final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioCacheReceiver = new Podcast12948_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
            {
            	registerReceiver(audioCacheReceiver, filter);
            }
    	}
    	
        // Initialize the seek bar.
 	    updateSeekBar();
    }
    
    // Saves the cache and releases the services and receivers.
    @Override
    protected void onStop()
    {
        // Saves this screen's cache file directly when the cache is bound, or by sending
        // SAVE_CACHE to the service otherwise, before the binding is dropped below.
        super.onStop();
        
        // If the audio cache service is present, ask it to save.
        if (audioCacheService != null)
        {
        	audioCacheService.saveCache("Podcast12948_cache.dat");
        }
        else
        {
	        // Ask the cache service to save.
	    	final Intent stop = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, 
	    		getApplicationContext(), AudioCacheService.class);
	    	stop.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12948_cache.dat");
	    	
            startService(stop);
        }
    	
    	// Release the service bindings.
    	if (audioServiceBound || audioServiceBinding)
		{
     		// Unbinds even while a bind is still pending, then clears both flags and the service
     		// reference so the next onStart binds afresh.
     		unbindService(audioServiceConnection);
    		audioServiceBound = false;
    		audioServiceBinding = false;
    		audioService = null;
		}

    	if (cacheBound || cacheBinding)
    	{
     		unbindService(audioCacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
    		audioCacheService = null;
    	}
    	
		// Clean up from the audio service.
		if (audioServiceReceiver != null)
		{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
		}
	
		// Same deal for the file downloader.
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		// Same deal for the cache service.
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The ticker is stopped and the status and seek bar references cleared, so the lazy
		// lookups find the views again on the next start.
		stopProgressTicker();
		
		// Get rid of the references to the UI elements
		statusText = null;
		seekBar = null;
		
        LifecycleHooks.onStop(this);
    }

	// Play button: plays the track in the chosen play mode.
	private static class PlayClickListener implements View.OnClickListener
	{
		private final Podcast12948_Episode episode;
		
		PlayClickListener(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v)
		{
			// playMode is read at click time, so the value onStart loaded from preferences
			// applies.
			episode.startPlayback(episode.playMode);
		}
	}
	
	// Pause button.
	private static class PauseClickListener implements View.OnClickListener
	{
		private final Podcast12948_Episode episode;
		
		PauseClickListener(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v)
		{
			episode.pausePlayback();
		}
	}
	
	// Holds the bound audio service and syncs the seek bar with it.
	private static class AudioServiceConnection implements ServiceConnection
	{
		private final Podcast12948_Episode episode;
		
		AudioServiceConnection(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Marks the binding complete and takes the service object from its binder, which
			// requires the service to return that binder type from the same process.
			episode.audioServiceBound = true;
			episode.audioServiceBinding = false;
			episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
			// Syncs the seek bar with the now available service, then starts the ticker for
			// playing, stopped or preparing players; a paused player leaves it off, as
			// AudioServiceReceiver does.
			episode.updateSeekBar();
			final PlayerState playerState = episode.audioService.getState();
			if (playerState == PlayerState.Playing || playerState == PlayerState.Stopped || playerState == PlayerState.Preparing)
			{
				episode.startProgressTicker();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.audioServiceBound = false;
			episode.audioServiceBinding = false;
			// Clears the same fields onStop clears, so the next onStart binds again.
			episode.audioService = null;
		}
	}
	
	/**
	 * Holds the bound cache service. The error dialog shows while no cache file is loaded yet;
	 * this screen's cache file, which onStop saves, is selected.
	 */
	private static class AudioCacheConnection implements ServiceConnection
	{
		private final Podcast12948_Episode episode;
		
		AudioCacheConnection(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
			// mediaReady ends up true exactly when the dialog is shown; the seek bar is refreshed
			// from the cache only in the loaded case, and select runs after either branch.
			if (!episode.audioCacheService.isLoaded())
			{
				episode.mediaReady = true;
				episode.showDialog(0);
			}
			else
			{
				episode.mediaReady = false;
				episode.updateSeekBar();
			}
			episode.audioCacheService.select("Podcast12948_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.cacheBound = false;
			episode.cacheBinding = false;
			episode.audioCacheService = null;
		}
	}
	
	// Timer tick, off the UI thread: shows the current time once playback has started.
	private static class TickCallback implements Runnable
	{
		private final Podcast12948_Episode episode;
		
		TickCallback(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void run()
		{
			// Posting through the handler moves the view change to the thread that created the
			// activity; the task only reveals a hidden current time view and changes nothing else.
			episode.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (episode.currentTimeText != null && episode.currentTimeText.getVisibility() == View.GONE)
					{
						episode.currentTimeText.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	// Moves the seek bar and time with the playing track, once a second.
	private static class PositionUpdater implements Runnable
	{
		private final Podcast12948_Episode episode;
		
		PositionUpdater(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void run()
		{
			// The cycle ends by itself once the service stops playing or is unbound, or onStop
			// clears seekBar; a negative position is skipped but the next tick is still scheduled.
			if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying())
			{
				final int position = episode.audioService.getPosition();
				if (position >= 0)
				{
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatMillis(position));
				}
				// Reschedules itself on the seek bar's queue, giving one update per second while
				// playing.
				episode.seekBar.postDelayed(this, 1000);
			}
		}
	}
	
	// A seek bar drag seeks the player; position updates pause while dragging.
	private static class SeekListener implements SeekBar.OnSeekBarChangeListener
	{
		private final Podcast12948_Episode episode;
		
		SeekListener(Podcast12948_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only user drags seek; changes made by code, such as setProgress from the updaters,
			// arrive with fromUser false and are ignored.
			if (fromUser && episode.audioService != null)
			{
				episode.audioService.seekTo(progress);
				episode.setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Stops the one second updater so it does not move the thumb while the user drags; it
			// uses the activity's seekBar field rather than the argument.
			episode.seekBar.removeCallbacks(episode.positionUpdater);
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (episode.audioService != null && episode.audioService.isPlaying())
			{
				// Seeks once more to the released position and restarts the updater; when nothing
				// is playing the updater stays off.
				episode.audioService.seekTo(seekBar.getProgress());
				episode.seekBar.post(episode.positionUpdater);
			}
		}
	}
}
