package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class responsible for loading and saving podcast playlist files or building a podcasting playlist object from a standardized list
 * of podcasting data file resources.
 */
public class Podcast12954_PlaylistManager extends IntentService {

	/**
	 * Each manager class keeps its status under its own preferences file, so the two managers
	 * never overwrite each other's status.
	 */
	private static final String PREFS_NAME = "com.example.lagurohanilirik.Podcast12954.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.CANCEL";

	private static final String RESULT_PLAYLIST_LOADED = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String RESULT_PLAYLIST_NOT_LOADED = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String RESULT_PLAYLIST_EXPANDED = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String RESULT_PLAYLIST_SAVED = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String RESULT_ERROR = "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys have no class-specific part, so a caller builds the same extras for either
	 * manager.
	 */
	private static final String EXTRA_FILENAME = "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status representing the loading, expanding or saving state of the playlist. Updated during manager processing, persisted to the
	 * shared preferences and sent along with error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel work that onHandleIntent is running on the worker thread.
	 */
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;

	/**
	 * true if a cancel action has been received, false if not. Signals the processing in
	 * {@link #onHandleIntent(Intent) onHandleIntent} to drop its result.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The current playlist that this manager finished
	 * {@link #loadPlaylist(String, long) loading} or expanding; set in
	 * {@link #onHandleIntent(Intent) onHandleIntent}.
	 */
	private static Playlist currentPlaylist;

	public Podcast12954_PlaylistManager() {
		super("Podcast12954_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel action stops the current task right away instead of waiting in the queue
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so this reaches a task that is
			// already running. The cancel intent still goes through the queue and is ignored
			// there.
			if ((ACTION_CANCEL).equals(action)) {
				// Set cancel flag immediately to stop things
				cancelRequested = true;

				// Immediate way of cancel
				if (fileStore != null) {
					fileStore.state = CancelState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even when more start ids are
				// pending. IntentService then quits its worker looper, so queued intents are not
				// handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Promptly stop pending file work (except saving) if the service is destroyed
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// SAVING is excluded above so that a write in progress is not cut short.
			fileStore.state = CancelState.CANCELLED;
		}

		// Promptly stop a pending expansion if the service is destroyed
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Extracts intent meta-data for processing
		if (intent != null) {
			String action = intent.getAction();

			// In Action.LOAD, loads the playlist from the file
			if ((ACTION_LOAD).equals(action)) {
				// The status is persisted before any work, so isLoading() in other components
				// reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				// Extract the file name supplied by the caller
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours. A value of 0 or below
				// turns off the staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// Load the playlist (if not cancelled)
					Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

					// If cancel request was received - we ignore the loaded playlist
					if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Any of the three signals counts, including an expander left cancelled by
						// an earlier EXPAND. The loaded playlist is then not kept as current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast the playlist if it was loaded
						if (loaded != null) {
							// Setup intent for broadcast of loaded result
							Intent resultIntent = null;
							if (loaded != null) {
								// The playlist is stored before the broadcast is sent, so
								// receivers that call getCurrentPlaylist() see the new one.
								resultIntent = new Intent();
								resultIntent.setAction(RESULT_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is not put into the intent; it is kept in a static field for later retrieval
								setCurrentPlaylist(loaded);

								// Also register the filename for the loaded playlist
								resultIntent.putExtra(EXTRA_FILENAME, filename);

								// Now deliver the broadcast message
								sendBroadcast(resultIntent);
							}
						}
						// Since playlist was NOT LOADED, we emit a failed loaded result
						else {
							// Setup intent for broadcast of loaded result
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// EXTRA_STATUS tells receivers why nothing was loaded. It is STALE,
							// NOT_FOUND or ERROR_LOADING from loadPlaylist.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					}
				}

			} else if ((ACTION_EXPAND).equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Take the current playlist as template for the expansion
				Playlist template = getCurrentPlaylist();

				// Expansion needs a playlist that was loaded or expanded before. Without one it
				// fails with ERROR_EXPANDING and no playlist id.
				if (template != null) {
					String playlistId = template.getId();

					// A missing extra leaves the id at 0, and getStringArray below throws
					// Resources.NotFoundException for it. All four ids must name string-array
					// resources.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING. Only an empty name skips saving outright.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Build the playlist (if not cancelled already)
					Playlist expanded = null;

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(template.getId(), template.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descs = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typeResId);

								expanded = expander.withDescription(template.getDescription()).withImageUrl(template.getImageUrl())
										.setLink(template.getLink()).setAuthor(template.getAuthor())
										.withTracks(files, titles, descs, types).build();
							}
						}
					}

					// If cancel request was received - we ignore the expanded playlist
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before building, already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// EXPANDED is set before any save. savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Setup intent for broadcasting of the expanded playlist
						Intent resultIntent = null;
						if (expanded != null) {
							// As with loading, the playlist is stored before the broadcast, so
							// receivers can fetch it once they have the id.
							resultIntent = new Intent();
                            resultIntent.setAction(RESULT_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the expanded playlist in a static field for later retrieval
							setCurrentPlaylist(expanded);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());

							// Now deliver the broadcast message
							sendBroadcast(resultIntent);
						}

						// Save the playlist if constructed successfully and requested
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// expanded first, then saved or an error.
							savePlaylist(expanded, filename);
						}
					}

					// Since playlist was not expanded, we emit an error
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the cached playlist reference into file
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_CANCEL).equals(action)) {
				// Cancel actions are handled in onStartCommand
			}
		}
	}

	/**
	 * Save the given playlist into file
	 *
	 * @param filename
	 *            - name of the file to save to
	 */
	private void savePlaylist(Playlist save, String filename) {

		// A missing playlist or file name fails without touching storage.
		if (save == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Prepare to save the playlist
			setStatus(PlaylistStatus.SAVING);

			try {
				// Instantiate a store for the playlist
				fileStore = new PlaylistStore(save);

				// File store start save operation
				fileStore.save(this, filename);
				// SAVED is set only after write returns; an IOException leads to ERROR_SAVING
				// instead.
				setStatus(PlaylistStatus.SAVED);

				// Setup intent for broadcast of the saved playlist
				Intent resultIntent = new Intent();
				resultIntent.setAction(RESULT_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Also register the filename for the saved playlist
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(resultIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Reflect this status into local memory and persistent storage
		this.status = status;
		// Mode 0 is Context.MODE_PRIVATE. commit() writes to disk before returning.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Load the playlist object from the named file, and check if the file is stale or not
	 *
	 * @param filename
	 *            - name of the file to load from
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loaded = null;
		// Instantiate a store for the load operation
		fileStore = new PlaylistStore();

		if (fileStore != null) {
			try {
				// Calculate how old the stored playlist is, and check if it can be used given the supplied number
				// of milliseconds
				long nowMillisecs = System.currentTimeMillis();
				// The clock is read before the file, so time spent reading does not count toward
				// the age.
				fileStore.load(this, filename);
				// A store that reports cancellation or an error without throwing leaves the result
				// null; an error sets ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// For example, now 90000000 and a stored timestamp of 1000000 give an age of
					// 89000000 ms. That is above the 86400000 default, so the file is stale.
					long ageInMillisecs = nowMillisecs - fileStore.timestamp;

					// A timestamp in the future gives a negative age, which is also stale. A
					// maximum age of 0 or less accepts any age.
					if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first in
				// order to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Emits a notification for an error on this playlist manager
	 *
	 * @param filename
	 *            - the file to load or save to, optional if playlist was cancelled whilst expanding
	 * @param playlistId
	 *            - the playlist id that was cancelled or resulted in an error, optional
	 */
	private void broadcastError(String filename, String playlistId) {
		// Setup intent for broadcast of the error
		Intent resultIntent = new Intent();
		resultIntent.setAction(RESULT_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers read the cause from EXTRA_STATUS, so callers set the status before calling
		// this.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Now deliver the broadcast message
		sendBroadcast(resultIntent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			returnedStatus = PlaylistStatus.valueOf(status);
		}
		return returnedStatus;
	}

	/**
	 * The most recent playlist that this manager finished loading or expanding; fetched for later processing
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so the playlist outlives the service instance.
		return currentPlaylist;
	}

	/**
	 * Sets the playlist used as template by a later expansion or save
	 *
	 * @param playlist
	 *            the playlist to keep
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks from the shared preferences if the playlist manager is currently loading or expanding a playlist
	 *
	 * @param cw
	 *            - the context used to read the shared preferences
	 * @return true if currently loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper cw) {
		// Check if we were previously loading playlist
		PlaylistStatus getStatus = getStatus(cw);
		return getStatus == PlaylistStatus.LOADING || getStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks from the shared preferences if the playlist manager is currently expanding the playlist
	 *
	 * @param cw
	 *            - the context used to read the shared preferences
	 * @return true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Check if we were previously expanding playlist
		PlaylistStatus getStatus = getStatus(cw);
		return getStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks from the shared preferences if the playlist manager is currently saving or expanding a playlist
	 *
	 * @param cw
	 *            - the context used to read the shared preferences
	 * @return true if currently saving or expanding the playlist
	 */
	static boolean isSaving(ContextWrapper cw) {
		// Check if we were previously saving playlist
		PlaylistStatus getStatus = getStatus(cw);
		// EXPANDING counts as saving too, since an expansion can be followed by a save.
		return getStatus == PlaylistStatus.SAVING || getStatus == PlaylistStatus.EXPANDING;
	}
}
