/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist if recent enough, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist back through a PlaylistStore. A
 * static field passes the playlist from LOAD to EXPAND to SAVE, so the later actions depend on an
 * earlier successful LOAD or EXPAND. Each step's PlaylistStatus goes into a field and into private
 * SharedPreferences, which the static is… helpers read, and each outcome is broadcast. CANCEL is
 * handled in onStartCommand on the main thread, which sets a flag and cancels the running store or
 * expander.
 */
package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12946_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so the main thread can cancel the current store or expander while the worker
	 * is blocked in load, save or build.
	 */
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;

	/**
	 * Static so the playlist survives the service stopping itself when its queue empties; only
	 * successful LOAD or EXPAND jobs here replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once a CANCEL sets this, it stays true for this instance, so each later LOAD or EXPAND it
	 * handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast12946_PlaylistManager() {
		super( "Podcast12946_PlaylistManager" );
	}

	/**
	 * Uses the persisted status, so callers need no running service instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store used while the status is SAVING is not cancelled here; any other pending or
		// running store is.
		if ( status != PlaylistStatus.SAVING ) {
			if ( fileStore != null && ( fileStore.isPending() || fileStore.isRunning() ) ) {
				fileStore.state = CancelState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent .getStringExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME" );
				// 86400000 ms is 24 hours; 0 or less disables the age check.
				long staleMillisecs = intent.getLongExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if ( fileName != null && !"".equals( fileName ) ) {
					Playlist playlist = loadPlaylist( fileName, staleMillisecs );
					// A cancel discards even a playlist that was read. The status is set first
					// because broadcastError copies it into the intent.
					if ( cancelled == true || ( fileStore != null && fileStore.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					} else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", fileName );
							sendBroadcast( broadcastIntent );
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra says which
						// one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", fileName );
						sendBroadcast( broadcastIntent );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
			} else if ( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = getCurrentPlaylist();
				// Without a stored playlist the job reports ERROR_EXPANDING with no file name or
				// id.
				if ( playlist != null ) {
					// Kept so the failure broadcasts can still name the playlist after playlist is
					// set to null.
					String playlistId = playlist.getId();
					int filesResId = intent.getIntExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String fileName = intent.getStringExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME" );
					boolean saveAfterExpanding = false;
					// A null FILENAME passes this test because "".equals(null) is false;
					// savePlaylist later rejects it with ERROR_SAVING.
					if ( !"".equals( fileName ) ) {
						saveAfterExpanding = intent.getBooleanExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					}
					if ( cancelled == true ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.getId() );
						playlist = null;
					} else {
						Resources resources = getResources();
						if ( resources != null ) {
							// Assigned before build() so a CANCEL arriving mid-build can call
							// cancel() on it.
							expander =  new PlaylistExpander( playlist.getId(), playlist.getTitle() );
							if ( expander != null ) {
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// The rebuilt playlist keeps the current id, title, description,
								// link, author and image URL; its tracks come from the four
								// arrays.
								playlist = expander
										.withDescription( playlist.getDescription() )
										.setLink( playlist.getLink() )
										.setAuthor( playlist.getAuthor() )
										.withImageUrl( playlist.getImageUrl() )
										.withTracks( files, titles, descriptions, trackTypes )
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// already reported when the cancel was seen before expanding
					} else if ( cancelled == true || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before PLAYLIST_EXPANDED is sent, so receivers reading
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
							sendBroadcast( broadcastIntent );
						}
						// Runs in the same job and ends in SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( playlist, fileName );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, fileName );
			} else if ( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.action.CANCEL".equals( action ) ) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			// Runs before queueing, so a CANCEL interrupts the job in progress; the intent still
			// goes to super and is then ignored by onHandleIntent.
			if ( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
				cancelled = true;
				if ( fileStore != null ) {
					fileStore.state = CancelState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( "com.samplemaker.lagurohanilirik.Podcast12946.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit is synchronous, so readers see the status before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences( "com.samplemaker.lagurohanilirik.Podcast12946.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) ) {
			// A missing key gives UNKNOWN; an unknown stored name makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	private Playlist loadPlaylist( String fileName, long staleMillisecs ) {
		Playlist playlist = null;
		fileStore = new PlaylistStore();
		if ( fileStore != null ) {
			try {
				long now = System.currentTimeMillis();
				fileStore.load( this, fileName );
				// If the store reports cancellation or failure without throwing, no playlist is
				// returned; a failure sets ERROR_LOADING and a cancellation is reported by the caller.
				if ( !fileStore.isCancelled() && !fileStore.hasFailed() ) {
					// Example: a 2-hour-old copy gives age 7200000, below 86400000, so FRESH; a
					// timestamp ahead of now gives a negative age and STALE.
					long age = now - fileStore.timestamp;
					// a saved copy older than staleMillisecs (or dated in the future) is not used
					if ( staleMillisecs > 0 ) {
						if ( age < 0 || age > staleMillisecs ) {
							setStatus( PlaylistStatus.STALE );
							return playlist;
						}
					}
					playlist = fileStore.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				} else if ( fileStore.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String fileName ) {
		// Missing input gives ERROR_SAVING and an ERROR broadcast without writing anything.
		if ( playlist == null || fileName == null || "".equals( fileName ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// From here on, CANCEL reaches this saving store instead of the loading one.
			fileStore = new PlaylistStore( playlist );
			if ( fileStore != null ) {
				try {
					fileStore.save( this, fileName );
					setStatus( PlaylistStatus.SAVED );
					Intent intent = new Intent();
					intent.setAction( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", fileName );
					sendBroadcast( intent );
				} catch ( IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( fileName, null );
				}
			}
		}
	}

	/**
	 * The STATUS extra is the current field, so callers set the specific status before calling;
	 * file name and id are included only when not null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( "com.calrera.lagurohanilirik.Podcast12946.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name() );
		if ( fileName != null ) {
			intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", fileName );
		}
		if ( playlistId != null ) {
			intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( intent );
	}

}
