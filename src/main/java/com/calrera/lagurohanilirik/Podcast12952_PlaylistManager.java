/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread,
 * working on a single playlist kept in a static field and reporting each outcome as a broadcast.
 * LOAD reads a file through PlaylistStore and accepts it only within a maximum age. EXPAND merges
 * tracks from string-array resources into the current playlist with PlaylistExpander, optionally
 * saving right after, and SAVE writes the current playlist to a file. Progress is stored as a
 * PlaylistStatus in a field and in private SharedPreferences, which static helpers read from other
 * contexts and error broadcasts attach. CANCEL is handled in onStartCommand on the main thread by
 * setting a flag and cancelling the active store and expander; onHandleIntent checks these after
 * its long steps.
 */
package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist and reports
 * the outcome through broadcasts.
 */
public class Podcast12952_PlaylistManager extends IntentService {

    // Current playlist
    private static Playlist currentPlaylist;

    // Status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Store for reading and writing the playlist file
    private volatile PlaylistStore playlistStore;

    // Expands the current playlist with data from resource arrays
    private volatile PlaylistExpander playlistExpander;

    // Whether we want to cancel the current work
    private volatile boolean cancelled;

    // Constructor
    public Podcast12952_PlaylistManager() {
        // The name is used for IntentService's worker thread, on which intents are processed
        // sequentially.
        super("Podcast12952_PlaylistManager");
    }

    // Get current playlist
    static Playlist getCurrentPlaylist() {
        // Holds what LOAD or EXPAND last published through setCurrentPlaylist; it is null before
        // that, and EXPAND and SAVE use it as their input.
        return currentPlaylist;
    }

    // Load playlist from file
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        // Gives back a playlist only if loading succeeds, the store is neither cancelled nor
        // failed, and the age check passes; otherwise null, with status left at NOT_FOUND,
        // ERROR_LOADING or STALE for the caller's PLAYLIST_NOT_LOADED broadcast, or at LOADING
        // after a cancellation.
        Playlist playlist = null;

        // Reset in case there is a previous store still around
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // The clock is read before load, so load time does not count toward the file's
                // age.
                long dateTimeNow = System.currentTimeMillis();

                // load can return normally while marking the store cancelled or failed, hence the
                // flag checks before anything is read.
                playlistStore.load(this, filename);

                // If load process was cancelled or failed while loading,
                // return no playlist
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // A failure without cancellation is recorded as a load error
                    // Cancellation broadcast handled in onHandleIntent
                    if (!playlistStore.isCancelled()) {
                        // ERROR_LOADING is written only for a failure without cancellation; a
                        // cancelled load keeps LOADING here, and onHandleIntent then writes
                        // CANCELLED_LOADING.
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check whether loaded playlist is too old
                    long fileAgeMillisecs = dateTimeNow - playlistStore.timestamp;

                    // A maximum of zero or below disables the check, and a negative age (timestamp
                    // in the future) is stale. Using the default 86400000: stamped 100000000 ms
                    // ago gives age 100000000 > 86400000, so STALE; stamped 60000 ms ago is read
                    // as FRESH.
                    if (maxFileAgeMillisecs > 0
                            && (fileAgeMillisecs < 0 ||
                                fileAgeMillisecs > maxFileAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // readPlaylist is reached only after the cancel, failure and age checks
                        // all pass.
                        playlist = playlistStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must precede the IOException one, since FileNotFoundException is its
                // subclass; it keeps a missing file distinct from other read errors.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Get current status of this service
    // e.g. useful method to check whether background thread is still expanding
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the STATUS key or the preferences are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name must equal the one in updateStatus; Podcast12951_PlaylistManager
        // uses a different name, so the two classes never share a status.
        SharedPreferences prefs =
                context.getSharedPreferences("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf turns the enum name written by updateStatus back into a PlaylistStatus.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Set current playlist
    // WARNING: This uses a static field!!
    static void setCurrentPlaylist(Playlist playlist) {
        // The static field is shared process-wide and survives this instance; EXPAND and SAVE take
        // their playlist from it, not from the intent.
        Podcast12952_PlaylistManager.currentPlaylist = playlist;
    }

    // Save playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
        // before any store exists; SAVE hits this when no playlist has been loaded or expanded.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While SAVING is set, onDestroy does not cancel the store, and isSavingOrExpanding
        // returns true.
        updateStatus(PlaylistStatus.SAVING);

        // Replacing the field points later CANCEL and onDestroy handling at this save's store.
        playlistStore = new PlaylistStore(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                // Reached only when save throws no IOException.
                updateStatus(PlaylistStatus.SAVED);

                // The PLAYLIST_SAVED broadcast names the written file in its FILENAME extra.
                Intent broadcast = new Intent();

                broadcast.setAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcast);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Update status of this service as preference
    // Useful to save across Android context-switching.
    private void updateStatus(PlaylistStatus status) {
        // The field serves broadcastError and the NOT_LOADED status extra; the preference copy
        // serves readStatus outside this instance.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous on the worker thread, so the status is stored before any
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    // Send broadcast with the current error status
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field when the broadcast is built, which is why every caller
        // runs updateStatus just before.
        broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());

        // Only non-null values become extras: load and save errors give the filename, expand
        // errors the playlist id.
        if (filename != null) {
            broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Based on the persisted status, so callers need no running service; EXPANDING, for instance,
     * remains until another updateStatus call overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both SAVE and a save chained after EXPAND write SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Perform necessary clean-up
    @Override
    public void onDestroy() {
        // On teardown a pending or running store is marked cancelled, except while the status is
        // SAVING, so a save is not cut off.
        if (status != PlaylistStatus.SAVING
            && playlistStore != null
            && (playlistStore.isPending()
                || playlistStore.isRunning())) {
            playlistStore.state = CancelState.CANCELLED;
        }

        // The expander is cancelled through cancel(), whereas the store's state field is assigned
        // directly.
        if (playlistExpander != null
                && (playlistExpander.isPending()
                    || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Handles incoming intents
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        // A null intent returns at once without status or broadcast.
        if (intent != null) {
            action = intent.getAction();
        } else {
            return;
        }

        Playlist playlist;

        if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding holds for the full load.
            updateStatus(PlaylistStatus.LOADING);

            String filename =
                    intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");

            // The maximum age falls back to 86400000 ms, one day, when the extra is missing.
            long maxFileAgeMillisecs =
                    intent.getLongExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            // Handle filename extra
            if (filename != null && !"".equals(filename)) {
                // Do the loading!!
                playlist = loadPlaylist(filename, maxFileAgeMillisecs);

                // If loading or expanding was cancelled, report the
                // cancellation instead of the result
                if (cancelled
                    || (playlistStore != null
                        && playlistStore.isCancelled())
                    || (playlistExpander != null
                        && playlistExpander.isCancelled())) {

                    // Cancellation is tested before the result, so a completed load is thrown away
                    // once CANCEL has arrived, and CANCELLED_LOADING overwrites the status from
                    // loadPlaylist.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                } else if (playlist != null) {
                    // Broadcast the playlist
                    if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before sending, so a receiver calling
                        // getCurrentPlaylist sees the loaded one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use this extra to tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);
                }
            } else {
                // A null or empty filename gives ERROR_LOADING with no store created.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored before any work, so isExpanding holds while resources are read
            // and the expander builds.
            updateStatus(PlaylistStatus.EXPANDING);

            // Expand existing current playlist

            // Retrieve current loaded playlist
            Playlist current = currentPlaylist;
            String playlistId;
            // No current playlist means nothing to expand: ERROR_EXPANDING and an error broadcast
            // with neither filename nor id.
            if (current != null) {
                playlistId = current.getId();
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Resource ids of the arrays to expand the playlist with
            int filesCompResId =
                    intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", 0);
            // Missing resource-id extras become 0.
            int trackTitlesCompResId =
                    intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", 0);
            int trackDescriptionsResId =
                    intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId =
                    intent.getIntExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // If filename extra is not empty and saving is requested, save
            // the playlist right after done expanding it
            String filename =
                    intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this test because "".equals(null) is false, so the flag is
            // read and the chained save later fails with ERROR_SAVING; only an empty filename
            // disables saving here.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra(
                                "com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Resources resources = null;
            playlist = null;

            // If this service instance has been cancelled...
            if (cancelled) {
                // A CANCEL that arrived before this point prevents the expansion from starting;
                // current cannot be null here after the early return above.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.getId());
                return;
            } else if (current != null) {
                resources = getResources();

                if (resources != null) {
                    // The expander lives in the field for the duration of the build so
                    // onStartCommand and onDestroy can reach and cancel it.
                    playlistExpander = new PlaylistExpander(current.getId(), current.getTitle());

                    if (playlistExpander != null) {
                        // Existing tracks go in first and the resource-array tracks last, with
                        // category, description and image URL copied from the current playlist,
                        // then build returns the result.
                        String[] files =
                                resources.getStringArray(filesCompResId);
                        String[] trackTitles =
                                resources.getStringArray(trackTitlesCompResId);
                        String[] trackDescriptions
                                = resources.getStringArray(
                                        trackDescriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                        // Do the expanding!!!
                        playlist = playlistExpander
                            .withTracks(current.getTracks())
                            .withCategory(current.getCategory())
                            .withDescription(current.getDescription())
                            .withImageUrl(current.getImageUrl())
                            .withTracks(files, trackTitles,
                                    trackDescriptions, trackTypes)
                            .build();
                    }
                }
            }

            // If the expander was cancelled, report the cancellation
            // instead of the result
            if (playlistExpander != null
                    && playlistExpander.isCancelled()) {
                // Tested after build, so a CANCEL during the build wins over any result; the id
                // sent is that of the pre-expansion playlist.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                if (playlist != null) {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist is published before the broadcast, matching the LOAD
                    // path.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.getId());

                    sendBroadcast(broadcast);
                }

                // Save the expanded playlist if requested
                if (saveAfterExpanding) {
                    // The optional save follows the PLAYLIST_EXPANDED broadcast and advances the
                    // status through SAVING to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                // A null result, such as when getResources returned null, ends as ERROR_EXPANDING.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored before savePlaylist's checks, which may turn it into ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);

            // Save existing current playlist
            Playlist current = currentPlaylist;

            // If the extra is absent, savePlaylist receives null and rejects it.
            String filename =
                    intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME");

            // savePlaylist() checks for null-reference playlist
            savePlaylist(current, filename);
        } else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing.
            // Handled by onStartCommand method below
        }
    }

    // For cancelling a request
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, ahead of the queued work, so
        // CANCEL can act while onHandleIntent is busy; the volatile fields carry the change to the
        // worker thread.
        if (intent != null
                && "com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Nothing in this class resets the flag, so further LOAD or EXPAND intents in this
            // instance also end as cancelled.
            cancelled = true;

            if (playlistStore != null) {
                // Here the store is marked cancelled whatever the status, including during a save,
                // unlike in onDestroy.
                playlistStore.state = CancelState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf requests the service's stop, after which onDestroy runs its clean-up.
            stopSelf();
        }

        // The CANCEL intent still goes through IntentService's queue, where onHandleIntent matches
        // it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
