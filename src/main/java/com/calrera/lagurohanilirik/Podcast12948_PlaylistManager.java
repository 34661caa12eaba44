/*
 * Runs playlist load, expand and save requests in turn on the IntentService worker thread, keeping
 * the result in a static playlist shared by the whole process. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistStore and drops it when too old, EXPAND rebuilds the
 * current playlist with tracks from string-array resources and may then save it, and SAVE writes
 * the current playlist out. Each step records its status in a field and in private shared
 * preferences, which the static checks read, and each outcome is broadcast. A CANCEL intent is
 * caught in onStartCommand, which flags the service and its helpers.
 */
package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to manage the creation, loading and saving of the current playlist
 */
public class Podcast12948_PlaylistManager extends IntentService {
	
	/** The current in-memory playlist instance */
	private static Playlist currentPlaylist;
	
	/** Helper to load and save a playlist */
	private volatile PlaylistStore loader;
	
	/** Helper to expand the current playlist with tracks from resources */
	private volatile PlaylistExpander expander;
	
	/** The current playlist loading/saving/expanding status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Cancellation flag */
	private volatile boolean cancelled;
	
	
	public Podcast12948_PlaylistManager() {
		// The name passed to the superclass labels the worker thread that runs onHandleIntent.
		super("Podcast12948_PlaylistManager");
	}
	
	
	/**
	 * Returns the current in-memory playlist instance
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives any one service instance and is shared with every
		// caller in the process; it stays null until a LOAD succeeds or setCurrentPlaylist is
		// called.
		return currentPlaylist;
	}
	
	/**
	 * Loads a saved playlist
	 * @param filename the filename of the playlist file
	 * @param maxAgeMillisecs maximum playlist age in milliseconds
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Remains null unless the file loads, is neither cancelled nor failed, and passes the age
		// check; every other path returns null with the reason left in status.
		Playlist result = null;
		
		// The helper lives in the field rather than a local so onStartCommand and onDestroy can
		// mark it cancelled from the main thread while load runs here.
		loader = new PlaylistStore();
		
		if (null != loader) {
			try {
				// The clock is read before loading, so the load's own duration is not counted in
				// the playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				loader.load(Podcast12948_PlaylistManager.this, filename);
				
				// A cancel or failure that throws nothing returns null; a failure sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the default limit of 86400000 ms (24 hours): a timestamp from
					// 25 hours ago gives an age of 90000000 ms, which exceeds the limit and marks
					// the playlist STALE.
					long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					
					// A limit of zero or less disables the age check; a negative age, a timestamp
					// later than the clock, counts as stale just like an over-age one.
					if ((maxAgeMillisecs > 0)
							&& ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A stale file stops before readPlaylist, so only a playlist within the
						// age limit is returned.
						result = loader.readPlaylist(Podcast12948_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load that did not fail sets no status here, leaving LOADING for
					// onHandleIntent to replace with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than an error; this catch must precede
				// the IOException one, since FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Any other IOException from load or readPlaylist ends as ERROR_LOADING with a
				// null result.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the last saved playlist status
	 * @param context the context
	 * @return the last saved playlist status
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		// Reads the status that setStatus last committed, so another component can query the
		// service without a reference to it; UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences inPrefs = context.getSharedPreferences("com.example.lagurohanilirik.Podcast12948.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if ((null != inPrefs) && inPrefs.contains("STATUS")) {
			// The stored value is an enum name written by setStatus, which valueOf turns back into
			// the constant.
			result = PlaylistStatus.valueOf(inPrefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

    /**
     * Set the current in-memory playlist instance
     * @param playlist the playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code install the playlist that a later EXPAND or SAVE intent will read.
		Podcast12948_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast at the end.
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			// SAVING is set here as well as by the SAVE action because the EXPAND path calls this
			// method directly; onDestroy leaves the loader running while this status holds.
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced with a store for this playlist, so a cancel arriving
			// now reaches the save rather than an earlier load.
			loader = new PlaylistStore(playlist);
			
			if (null == loader)
				return;
			
			try {
				loader.save(Podcast12948_PlaylistManager.this, filename);
				
				// SAVED is committed before the broadcast, so a receiver that calls getSavedStatus
				// sees the finished state.
				setStatus(PlaylistStatus.SAVED);
				
				Intent outIntent = new Intent();
				
		    	outIntent.setAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(outIntent);
				
				// Returning here keeps a successful save from reaching the error report below.
				return;
				
			} catch (IOException e) {
				// An IOException from save drops through to the ERROR_SAVING report after the
				// block.
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the filename, which is left out when the request had none.
		broadcastError(filename, null);
	}
	
	/**
	 * Persists the status of the current operation
	 * @param newStatus the playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it, so setStatus must always come
		// before broadcastError.
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.example.lagurohanilirik.Podcast12948.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (null != prefs) {
			Editor editor = prefs.edit();
			
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before this worker
				// thread continues.
				editor.commit();
			}
		}
	}
	
	/**
	 * Notifies others of the current status via a broadcast message (delivered asynchronously)
	 * @param filename the filename of the playlist in operation
	 * @param playlistId (optional) the internal playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		
		outIntent.setAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it reports whatever setStatus set most recently.
		outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());
		
		// Filename and playlist id are added only when non-null; LOAD and SAVE errors pass a
		// filename, EXPAND errors pass the playlist id or nothing.
		if (null != filename)
			outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
		
		if (null != playlistId)
			outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(outIntent);
	}

    /**
     * Check if playlist is expanding
     * @param context the context
     * @return true if playlist is expanding
     */
	static boolean isExpanding(ContextWrapper context) {
		// These checks use the persisted status rather than the field, so they work from any
		// context without a service instance.
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if playlist is loading or expanding
	 * @param context the context
	 * @return true if playlist is in either operation
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// True only while a LOAD or EXPAND holds its in-progress status; it turns false as soon as
		// any result status is stored.
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if playlist is saving or expanding
	 * @param context the context
	 * @return true if playlist is in either operation
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// True only for SAVING or EXPANDING; SAVED, EXPANDED and every error or cancel status
		// count as idle.
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; any other pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader)
					&& (loader.isPending()
							|| loader.isRunning()))
				loader.state = CancelState.CANCELLED;
		}
		
		// A pending or running expander is cancelled regardless of the current status.
		if ((null != expander)
				&& (expander.isPending()
						|| expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent inIntent) {
		if (null != inIntent) {
			// Intents arrive here one at a time on the worker thread; an action matching none of
			// the branches is ignored.
			String action = inIntent.getAction();
			
			/*----------------------
			 * Action: LOAD
			 *----------------------*/
			if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// shows as loading until the error status replaces it.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = inIntent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
				// The age limit defaults to 86400000 ms, one day, when the intent gives none; zero
				// or less accepts a playlist of any age.
				long maxAgeMillisecs = inIntent.getLongExtra(
						"com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if ((null != filename) && !"".equals(filename)) {
					// loadPlaylist returns null for stale, missing, failed and cancelled loads,
					// leaving the reason in status.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					Intent outIntent = null;
					
					// Cancellation wins over a loaded result: the service flag, a cancelled
					// loader, or a cancelled expander left from an earlier EXPAND each make this
					// report CANCELLED_LOADING and discard the playlist. The flag stays set for
					// the life of this service instance.
					if (cancelled
							|| (null != loader)
									&& loader.isCancelled()
							|| (null != expander)
									&& expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (null != loadedPlaylist) {
                        // Loaded
                        if (null != loadedPlaylist) {
                            outIntent = new Intent();

                            outIntent.setAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the loaded one.
                            currentPlaylist = loadedPlaylist;
                            outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outIntent);
                        }
					} else {
                        // Not loaded
                        outIntent = new Intent();

                        // Receivers learn the reason from the STATUS extra, which holds whatever
                        // status loadPlaylist left.
                        outIntent.setAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is one of STALE, NOT_FOUND or ERROR_LOADING.
                        outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());
                        outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(outIntent);
					}
				} else {
					// A null or empty filename is rejected with ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			/*----------------------
			 * Action: EXPAND
			 *----------------------*/
			else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is stored before the current playlist is checked, so isExpanding and
				// the other checks report it at once.
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once into a local so the rest of this branch works on
				// one playlist even if setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				
				if (null != oldPlaylist) {
					String playlistId = oldPlaylist.getId();
					
					// Each resource id defaults to 0 when absent; all four must name string-array
					// resources for getStringArray to succeed.
					int filesResId = inIntent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = inIntent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = inIntent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = inIntent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = inIntent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the boolean extra and a filename other
					// than the empty string; savePlaylist still rejects a null filename with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& inIntent.getBooleanExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist newPlaylist = null;
					
					// A CANCEL received before this point skips building altogether and reports
					// CANCELLED_EXPANDING with the old playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
					} else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The new playlist keeps the old id and title; the builder calls
                                // below carry over its current index and its shuffle, repeat and
                                // play modes.
                                expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle());

                                if (expander != null) {
                                    // All four arrays are read in full on this worker thread
                                    // before the builder runs.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    newPlaylist = expander
                                            .withCurrentIndex(oldPlaylist.getCurrentIndex())
                                            .setShuffleMode(oldPlaylist.getShuffleMode())
                                            .setRepeatMode(oldPlaylist.getRepeatMode())
                                            .withPlayMode(oldPlaylist.getPlayMode())
                                            .withTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
					}
					
					// Checking the status first keeps a cancel already reported above from being
					// reported again.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding started, already reported above
					} else if ((null != expander)
							&& expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// An expander cancelled while building, from onStartCommand or onDestroy,
						// is reported as CANCELLED_EXPANDING even if build returned a playlist.
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						// Expanded OK
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent outIntent = null;
						
						if (null != newPlaylist) {
							outIntent = new Intent();
							
			    	    	outIntent.setAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	    	outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is swapped before the broadcast so receivers
                            // read the expanded one; the broadcast itself carries only the id.
                            currentPlaylist = newPlaylist;
                            outIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
			    			sendBroadcast(outIntent);
						}
						
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// A null result without a cancel, such as when getResources returned null,
						// is reported as ERROR_EXPANDING.
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					broadcastError(null, null);
				}
			}
			
			/*----------------------
			 * Action: SAVE
			 *----------------------*/
			else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever static playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, inIntent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME"));
			}
			
			/*----------------------
			 * Action: CANCEL
			 *----------------------*/
			else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
	public int onStartCommand(Intent inIntent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// CANCEL takes effect while an earlier request is still running on the worker thread.
		if ((null != inIntent)
				&& "com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.CANCEL".equals(inIntent.getAction())) {
			// Setting the flag and then cancelling the helpers lets onHandleIntent see the cancel
			// either through the flag or through a helper's own state.
			cancelled = true;
			
			if (null != loader)
				loader.state = CancelState.CANCELLED;
			
			if (null != expander)
				expander.cancel();
			
			// stopSelf asks the system to end the service, which leads to onDestroy and its own
			// helper cancellation.
			stopSelf();
		}
		
		// Every intent, CANCEL included, is handed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(inIntent, flags, startId);
	}
}
