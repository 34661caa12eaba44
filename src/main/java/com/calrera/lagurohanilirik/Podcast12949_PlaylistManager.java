package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous tasks in a service on a separate handler thread.
 */
public class Podcast12949_PlaylistManager extends IntentService {
	
	/*** VARIABLES FOR LOADING PLAYLIST ***/
	// Playlist file to load
	private volatile PlaylistStore playlistFile;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Current playlist structure
    private static Playlist currentPlaylist;
    
    /**
     * Retrieve playlist from memory
     */
    static Playlist getCurrentPlaylist() {
    	// Static, so the playlist outlives this service instance and is shared by every caller in
    	// the process.
    	return currentPlaylist;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) { //maxAge in milliseconds
    	// Each load replaces the store reference, so a later cancel reaches only the newest store.
    	playlistFile = new PlaylistStore();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				long age = 0;
				long current = System.currentTimeMillis();
				//PlaylistFile contains filename, age and contents of file
				playlistFile.load(this, filename);
				if ((!playlistFile.isCancelled())&&(!playlistFile.hasFailed())) {
					age = current - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off, and a future timestamp
					// (negative age) counts as stale. With the one-day default of 86400000 ms, a
					// file written 25 hours ago has age 90000000 and is STALE, so null is
					// returned.
					if ((maxAge > 0)&&((age < 0)||(age > maxAge))) {
						//Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						//Read playlist from serialized file
						playlist = playlistFile.readPlaylist(this);
						//Set status to FRESH
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one or the class will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in setStatus; mode 0 is MODE_PRIVATE.
        SharedPreferences shared = contextWrapper.getSharedPreferences ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager", 0);
        if (shared!=null) {
            if (shared.contains("STATUS")) {
            	String savedString = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored text must be a PlaylistStatus constant name; any other value makes
                // valueOf throw IllegalArgumentException.
                result = PlaylistStatus.valueOf(savedString);
            } 
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) 	{
    	// Save in memory
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	//Parameters must be provided or cannot save
    	if (playlist != null && filename != null && (!"".equals(filename)) ) {
			// Set again because the EXPAND path arrives here with status EXPANDED, and onDestroy
			// leaves the store alone only while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			//Playlist file contains filename, and playlist to write to file
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					//Serialize playlist to file
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast (e.g. instruct other components such as the UI or service
					Intent broadcast = new Intent();
					broadcast.setAction("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Extra keys use the shared PlaylistManager.extra prefix while actions carry
					// this class's own prefix; receivers must match both.
					broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
					//Send the broadcast
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		//General error fall-through
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or a failed write; a null
		// filename is left out of the broadcast.
		broadcastError(filename, null);
    }
    
    //persist status to shared preferences
    private void setStatus(PlaylistStatus value) {
    	// Set status in memory
    	status = value;
    	// And save status in shared preferences
        SharedPreferences shared = getSharedPreferences ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager", 0);
        if (shared!=null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor!=null) {
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        } 
    }
    
    private void broadcastError(String filename, String playlistId) {
		// Broadcast (e.g. instruct other components such as the UI or service
		Intent broadcast = new Intent();
		broadcast.setAction("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, which tells receivers which step
		// failed.
		broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		//Send the broadcast
		sendBroadcast(broadcast);
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// An expansion can be followed by a save, so both count as writing.
    	return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }

    /*** HOOK INTO LIFE CYCLE ***/
    public Podcast12949_PlaylistManager() {
        // name the worker that the service runs on
        super("Podcast12949_PlaylistManager");
    }

    @Override
    public void onCreate() {
        /*** HOW SERVICE IS CREATED BY ANDROID
         * The system calls this method when the service is first created, to perform one-time 
         * setup procedures (before it calls either onStartCommand() or onBind()).  
         ***/
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        /*** HOW SERVICE IS DESTROYED
         * The system calls this method when the service is no longer used and is being destroyed. 
         * Your service should implement this to clean up any resources such as threads, registered 
         * listeners, receivers, etc. This is the last call the service receives.
         ***/
    	if (status != PlaylistStatus.SAVING) {
	    	//Cancel loading of playlist file
    		if ((playlistFile != null)&&((playlistFile.isPending())||(playlistFile.isRunning()))) {
    			// Skipped while SAVING so a write in progress can finish; the expander below is
    			// cancelled in every case.
    			playlistFile.state = CancelState.CANCELLED;
    		}
    	}
	    //Cancel expanding of playlist
	    if ((expander != null)&&((expander.isPending())||(expander.isRunning()))) {
	    	expander.cancel();
	    }
       super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		//Failsafe, as shouldn't really receive a null intent
		if (intent != null) {
	        final String action = intent.getAction();
	        //Load the playlist from a file
	        if ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
	        	// Defaults to one day
	        	final long maxAge = intent.getLongExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	// A missing or empty filename fails at once without creating a store.
	        	if ((filename != null)&&(!"".equals(filename))) {
		        	//Try load cache playlist if newer than maxAge
		    		Playlist playlist = loadPlaylist(filename, maxAge);
		    		// Cancellation is checked before the result, so a cancel wins even when the
		    		// load completed.
		    		if (cancelled || ((playlistFile != null)&&(playlistFile.isCancelled())) || ((expander != null)&&(expander.isCancelled()))) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (playlist != null) {
		    			//Set the new playlist
		    			if (playlist != null) {
		    				// Broadcast (e.g. instruct other components such as the UI or service
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				//Save to Playlist Manager memory for all components to use
		    				setCurrentPlaylist(playlist);
		    				broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
		    				//Send the broadcast
		    				sendBroadcast(broadcast);
		    			}
					} else {
						// Broadcast that playlist was not loaded
						Intent broadcast = new Intent();
	    				broadcast.setAction("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart; a store that
	    				// reported an error without throwing is ERROR_LOADING.
	    				broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());
	    				broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
	    				//Send the broadcast
	    				sendBroadcast(broadcast);
					}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } 
	        //Expand the current playlist from string array resources
	        else if ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.action.EXPAND".equals(action)) {
	        	//Set current status
	        	setStatus(PlaylistStatus.EXPANDING);
	        	//Get current playlist in memory
	        	Playlist currentPlaylist = getCurrentPlaylist();
	        	if (currentPlaylist != null) {
		        	final String playlistId = currentPlaylist.getId();
		    		// Every resource id defaults to 0, and getStringArray(0) throws
		    		// Resources.NotFoundException, so callers must supply all four.
		    		int filesResId = intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	//Optional values: filename to save to
		    		final String filename = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
		    		// Only an empty filename forces false; a null filename with the flag set still
		    		// reaches savePlaylist, which reports ERROR_SAVING.
		    		boolean saveAfterExpanding  = (("".equals(filename)) ? false : intent.getBooleanExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        	
		    		//Handle the action
		    		Playlist playlist = null;
		    		// A cancel received before this point skips building entirely.
		    		if (cancelled) {
		    			playlist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylist.getId());
		    		} else if (currentPlaylist != null) {
			    		//Load the pre-defined string array resources
			    		Resources resources = getResources();
			    		if (resources != null) {
			    			//Create an expander for the current playlist
			    			expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
			    			if (expander != null) {
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
						        //Use builder to make new playlist
						    	playlist = expander
						        	.withDescription(currentPlaylist.getDescription())
						        	.setAuthor(currentPlaylist.getAuthor())
						        	.withImageUrl(currentPlaylist.getImageUrl())
						        	.withCategory(currentPlaylist.getCategory())
						        	.withTracks(files, titles, descriptions, trackTypes)
						        	.build();
				    		}
			    		}
		    		}
		    		//Post processing: expanding may have been cancelled at any point
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		    			// Cancelled before building, already reported above
		    		} else if ((expander != null)&&(expander.isCancelled())) {
		    			// A cancel that arrived while building discards the result, so the
		    			// previous playlist stays current.
		    			playlist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		    		} else if (playlist != null) {
			    		//Set current status
		    			setStatus(PlaylistStatus.EXPANDED);
		    			//Set the new playlist
		    			if (playlist != null) {
		    				// Broadcast (e.g. instruct other components such as the UI or service
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				//Save to Playlist Manager memory for all components to use
		    				setCurrentPlaylist(playlist);
		    				broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
		    				//Send the broadcast
		    				sendBroadcast(broadcast);
		    			}
		    			if (saveAfterExpanding) {
		    				// Runs after the EXPANDED broadcast, so the status ends as SAVED or
		    				// ERROR_SAVING rather than EXPANDED.
		    				savePlaylist(playlist, filename);
		    			}
			        } else {
		    			playlist = null;
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
					}
	        	} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}
	        } 
	        //Save the playlist to a file
	        else if ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.action.SAVE".equals(action)) {
	        	// Set before reading the playlist so onDestroy leaves the store alone for the
	        	// whole save.
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist currentPlaylist = getCurrentPlaylist();
	    		final String filename = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
	    		savePlaylist(currentPlaylist, filename);
	        } 
	        //Cancel the operation
	        else if ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.action.CANCEL".equals(action)) {
		        // Handled in onStartCommand
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calrera.lagurohanilirik.Podcast12949.PlaylistManager.action.CANCEL".equals(action)) {
		    	// onStartCommand runs on the main thread, so a cancel takes effect at once instead
		    	// of waiting behind queued intents. The flag stays set for the life of this
		    	// instance.
		    	cancelled = true;
		    	//Attempt to cancel
	    		if (playlistFile != null) {
	    			playlistFile.state = CancelState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
		    	//Stop itself once cancelled
		    	stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
