/*
 * Keeps a map from audio URLs to cached files and runs the work on it through other services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader
 * reads one back. Each job is started with startService, and its outcome comes back as a broadcast
 * to one of three receivers registered in onCreate. Those receivers update the map and
 * re-broadcast the result under AudioCache.broadcast actions for clients. Bound clients reach the
 * service through AudioCacheServiceBinder and use the AudioCacheStore methods, which delegate to
 * the map and return empty results once onDestroy has nulled it. The fields savingFile,
 * loadingFile and pendingFile carry state from a request to its result broadcast, so switching
 * cache files runs as save the current file, then load the pending one.
 */
package com.calrera.lagurohanilirik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
  private final Handler handler = new Handler(); // Handler on the main thread

  /**
   * The live map, which is null only after onDestroy, so every AudioCacheStore method below checks
   * it. The LOADED handler swaps in a whole new map, so a reference held across a load points at
   * the old map.
   */
  AudioCacheStore cache = new AudioCacheMap();
  /**
   * Set by setListener. This slot is separate from the map's own listener, which onCreate and the
   * loader receiver set.
   */
  CacheListener listener;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Name of the cache file whose LOADED broadcast was last accepted, and empty until then.
   * isLoaded, select and onDestroy read it, and saveCache ignores an empty name, so nothing is
   * saved before a first load.
   */
  String cacheFileName = "";
  boolean saving;
  /**
   * File with a save in flight, or empty. saveCache skips a request for the same name, and the
   * saver receiver acts only on broadcasts whose FILENAME matches it.
   */
  String savingFile;
  boolean loading;
  /**
   * File with a load in flight, or empty. loadCache skips a repeat request for it, and the loader
   * receiver ignores results for any other name.
   */
  String loadingFile;
  /**
   * File to load once the save of the current file ends. select sets it and the saver receiver
   * consumes it.
   */
  String pendingFile = "";


// AudioCacheStore
  @Override
  public final CacheItem getItem(String path) {
    // After onDestroy these getters fall back instead of throwing: getItem gives
    // CacheItem.empty(), isCached and contains give false, getIndex gives -1, getStatus gives NONE
    // and the path getters give an empty string.
    return (cache != null) ? cache.getItem(path) : CacheItem.empty();
  }

  @Override
  public final boolean isCached(String path) {
    return (cache != null) ? cache.isCached(path) : false;
  }

  @Override
  public final boolean contains(String path) {
    return (cache != null) ? cache.contains(path) : false;
  }

  @Override
  public final int getIndex(String path) {
    return (cache != null) ? cache.getIndex(path) : -1;
  }

  @Override
  public final CacheStatus getStatus(String path) {
    return (cache != null) ? cache.getStatus(path) : CacheStatus.NONE;
  }

  @Override
  public final String getPath(String path) {
    return (cache != null) ? cache.getPath(path) : "";
  }

  @Override
  public final String getDirectory() {
    return (cache != null) ? cache.getDirectory() : "";
  }

  @Override
  public final String getFileName(String path) {
    return (cache != null) ? cache.getFileName(path) : "";
  }

  @Override
  public final String createPath(String path) {
    return (cache != null) ? cache.createPath(path) : "";
  }

  @Override
  public final void setIndex(String path, int index) {
    // Setters do nothing once the map is gone.
    if (cache != null)
      cache.setIndex(path, index);
  }

  @Override
  public final void setIndexAndStatus(String path, int index, CacheStatus status) {
    if (cache != null)
      cache.setIndexAndStatus(path, index, status);
  }

  @Override
  public final void setStatus(String path, CacheStatus status) {
    if (cache != null)
      cache.setStatus(path, status);
  }

  @Override
  public final void setPath(String path, String filename) {
    if (cache != null)
      cache.setPath(path, filename);
  }

  @Override
  public final void setCompleted(String path, boolean completed) {
    if (cache != null)
      cache.setCompleted(path, completed);
  }


// Actions
  @Override
  public void onCreate() {
    // Replaces a missing map or the static EMPTY instance, so listener registration and status
    // changes land on a map owned by this service.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap();
    // From here on, status changes reported by the map go out as STATUS_CHANGE broadcasts. The
    // loader receiver replaces this listener when a new map arrives.
    cache.setListener(new ServiceListener(this)); // Register the cache listener
    // Downloader receiver
    if (downloaderReceiver == null) {
      // Covers the four outcomes of FileDownloader jobs started by download and cancelDownload.
      // The null checks pair with onDestroy, which nulls each receiver after unregistering it.
      IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver(this);
      if (downloaderReceiver != null)
        registerLocalReceiver(downloaderReceiver, filter);
    }
    // Saver receiver.
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver(this);
      if (saverReceiver != null) {
        registerLocalReceiver(saverReceiver, filter);
        // A new saver receiver starts with no save in flight, so saveCache will not skip its first
        // request.
        saving = false;
        savingFile = "";
      }
    }
    // Loader Receiver
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (loaderReceiver != null) {
        registerLocalReceiver(loaderReceiver, filter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // The exported flag exists from Android 13 (TIRAMISU). RECEIVER_NOT_EXPORTED keeps broadcasts
    // from other apps out, and older versions register without a flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      this.registerReceiver(receiver, filter);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder holding this service, whose getService hands clients the service
    // object itself.
    return new AudioCacheServiceBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      this.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      this.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // savingFile is cleared before the final saveCache below, so that save starts even if a save
      // of the same file was still in flight.
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      this.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // This runs after the receivers are unregistered, so this instance never sees the saver's
    // result. It has to come before cache is nulled, because saveCache returns early on a null
    // map. With no file loaded, cacheFileName is empty and nothing is saved.
    saveCache(cacheFileName);
    // Detaching the listener stops the map from calling back into this destroyed service.
    if (cache != null)
      cache.setListener((CacheListener)null);
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    // START needs no work here, since onCreate has already set the service up.
    if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.START")) {
      // Nothing to do
    } else if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE")) {
      // Here cache is the file name from the intent, shadowing the map field. A missing or empty
      // name falls back to the default file.
      String cache = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
      if (cache == null || cache.length() == 0)
        cache = "com.calrera.lagurohanilirik_cache.dat";
      this.saveCache(cache);
    } else if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.LOAD_CACHE")) {
      String cache = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
      if (cache == null || cache.length() == 0)
        cache = "com.calrera.lagurohanilirik_cache.dat";
      // LOAD_CACHE goes straight to loadCache, unlike select, so the current map is not saved
      // first and is replaced when LOADED arrives.
      this.loadCache(cache);
    } else if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.SET_ITEM")) {
      // Nothing to do
    } else if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
      // Missing boolean extras default to false, so a bare DOWNLOAD intent reuses an existing file
      // and does not autoplay. A missing FROM_URI makes download return false.
      this.download(url, overwrite, autoplay);
    } else if (action.equals("com.calrera.lagurohanilirik.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      this.deleteAudio(url);
    }
    // With START_NOT_STICKY, if the process is killed the system does not restart the service to
    // redeliver these commands.
    return START_NOT_STICKY;
  }

  /**
   * Switches to another cache file, saving the current one first, and the parameter is a file name
   * shadowing the map field. Example: with a.dat loaded, select("b.dat") sets pendingFile to b.dat
   * and saves a.dat. The saver's result for a.dat then loads b.dat, and LOADED makes b.dat the
   * cacheFileName. A select("c.dat") before that result only replaces pendingFile, because
   * saveCache skips a.dat, which is already in flight, so c.dat is the file that gets loaded.
   */
  public final void select(String cache) {
    if (cache != null && cache.length() > 0) {
      if (cacheFileName == null || cacheFileName.length() == 0) {
        // No file is loaded yet, so there is nothing to save and the load starts at once.
        loadCache(cache);
      } else if (!cache.equals(cacheFileName)) {
        pendingFile = cache;
        saveCache(cacheFileName);
      } else {
        // Selecting the file that is already loaded cancels any pending switch.
        pendingFile = "";
      }
    }
  }


// Broadcast
  void broadcastError() {
    // Generic error with FILE empty and no message or URL. broadcastErrorMessage uses the same
    // action with different extras, so ERROR listeners see both shapes.
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Same ERROR action, carrying the path in FILE.
   */
  void broadcastFileError(String path) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILE", path);
    sendBroadcast(intent);
  }

  /**
   * ERROR carrying a text and the source URL in FROM_URI. It is used for downloader errors that
   * carry a message and for failed deletions.
   */
  void broadcastErrorMessage(String path, String error) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", path);
    sendBroadcast(intent);
  }

  void broadcastDeleted(String path, String filename) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", path);
    intent.putExtra("com.calrera.lagurohanilirik.extra.TO_PATH", filename);
    sendBroadcast(intent);
  }

  /**
   * play is passed on from the AUTOPLAY extra of the request, so a listener can start playback
   * once the file is on disk.
   */
  void broadcastDownloaded(String path, String filename, boolean play) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", path);
    intent.putExtra("com.calrera.lagurohanilirik.extra.TO_PATH", filename);
    intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", play);
    sendBroadcast(intent);
  }

  void broadcastDownloading(String path, String filename) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", path);
    intent.putExtra("com.calrera.lagurohanilirik.extra.TO_PATH", filename);
    sendBroadcast(intent);
  }

  /**
   * Called by ServiceListener or LoaderListener. The status travels as its enum name string,
   * together with the URL in FILE.
   */
  final void broadcastStatusChange(String path, CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.STATUS", status.name());
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILE", path);
    sendBroadcast(intent);
  }


// Internal methods
  final void broadcastSaved(String filename) {
    // The SAVED, CANCELLED and LOADED broadcasts carry only FILENAME. The saver and loader
    // receivers send them after matching the file they were waiting for.
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Starts AudioCacheSaver with the map and the target name unless a save to that name is already
   * in flight. Example: two calls with a.dat before a result for a.dat start the saver once. A
   * call with b.dat starts a second save and moves savingFile to b.dat, after which only b.dat's
   * result is acted on.
   */
  final void saveCache(String filename) {
    if (filename == null || filename.length() == 0 || cache == null)
      return;
    if (!filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The cast means the map must be an AudioCacheMap, the same type the loader receiver reads
      // back.
      intent.putExtra("com.calrera.lagurohanilirik.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
      intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
      saving = true;
      savingFile = filename;
      startService(intent);
    }
  }

  /**
   * Works like saveCache for AudioCacheLoader: a request is skipped while a load of the same name
   * is in flight. Starting a load of the pending file clears pendingFile, since that switch is now
   * under way.
   */
  final void loadCache(String filename) {
    if (filename == null || filename.length() == 0 || cache == null)
      return;
    if (!filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
      loading = true;
      loadingFile = filename;
      startService(intent);
      if (filename.equals(pendingFile))
        pendingFile = "";
    }
  }

  /**
   * Returns true once the request is accepted, before any file is removed. It returns false for an
   * empty URL, a destroyed service, no network per NetworkUtils.isAvailable(), or a URL that is
   * not cached. A cached entry with an empty path changes nothing but still returns true.
   */
  public final boolean deleteAudio(String url) {
    if (cache == null || url == null || url.length() == 0)
      return false;
    boolean result = true;
    if (NetworkUtils.isAvailable()) {
      if (cache.isCached(url)) {
        String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            // An existing file is deleted off the main thread, and PlayCallback applies the
            // outcome afterwards. The array holds one path, so the task's all-deleted result is
            // just this file's.
            FileCheckTask task = new FileCheckTask(new PlayCallback(this, url, path));
            task.execute(new String[] { path });
          } else {
            // The file is already gone, so the entry is reset at once to the state PlayCallback
            // sets after a successful delete, but no DELETED broadcast is sent.
            cache.setCompleted(url, false);
            cache.setStatus(url, CacheStatus.READY);
          }
        }
      } else {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Returns whether the download was started or answered from cache, not whether it finished.
   * Unless overwrite is set, a cached URL whose file exists gets READY status and an
   * ALREADY_IN_CACHE broadcast, with no network check. Otherwise it needs the network, marks the
   * entry QUEUED, picks a path with createPath and starts FileDownloader, and
   * FileDownloaderReceiver handles later status changes.
   */
  public final boolean download(String url, boolean overwrite, boolean autoplay) {
    if (cache == null || url == null || url.length() == 0)
      return false;
    boolean result = true;
    if (!overwrite && cache.isCached(url)) {
      String path = cache.getPath(url);
      File file = new File(path);
      if (file.exists()) { // File exists. Return without download.
        cache.setStatus(url, CacheStatus.READY);
        Intent intent = new Intent();
        intent.setAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", url);
        intent.putExtra("com.calrera.lagurohanilirik.extra.TO_PATH", path);
        intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return result;
      }
    }
    if (NetworkUtils.isAvailable()) {
      cache.setStatus(url, CacheStatus.QUEUED);
      File dir = new File(cache.getDirectory());
      // The cache directory is made before the downloader writes into it. mkdirs leaves an
      // existing directory as it is, and its result is not checked.
      dir.mkdirs();
      String path = cache.createPath(url);
      cache.setPath(url, path);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", url);
      // TO_PATH is read back from the map rather than taken from the local path, so the downloader
      // gets whatever setPath stored.
      intent.putExtra("com.calrera.lagurohanilirik.extra.TO_PATH", cache.getPath(url));
      intent.putExtra("com.calrera.lagurohanilirik.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", autoplay);
      // The downloader is always told OVERWRITE false. The overwrite argument only decides whether
      // the cache shortcut above is taken.
      intent.putExtra("com.calrera.lagurohanilirik.extra.OVERWRITE", false);
      ArrayList<String> unacceptable = new ArrayList<String>();
      unacceptable.add("text/html");
      intent.putStringArrayListExtra("com.calrera.lagurohanilirik.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
      startService(intent);
    } else {
      result = false;
    }
    return result;
  }

  public final void cancelDownload(String url) {
    if (cache == null || url == null || url.length() == 0)
      return;
    // Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader, matched by FROM_URI. QUEUED
    // and every other status send nothing and keep their status. CANCELLED is set later by the
    // downloader receiver if the downloader reports it.
    CacheStatus status = cache.getStatus(url);
    if (status == CacheStatus.QUEUED) {
      // Nothing is sent for queued items
    } else if (status == CacheStatus.DOWNLOADING) {
      Intent cancel = new Intent("com.calrera.lagurohanilirik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancel.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", url);
      startService(cancel);
    }
  }

  @Override
  public final void setListener(CacheListener listener) {
    // Stores the listener in this service's field only. The map keeps the listener set in onCreate
    // or by the loader receiver.
    this.listener = listener;
  }

  /** True once a cache file has been loaded. */
  public final boolean isLoaded() {
    // Depends only on cacheFileName, which only the LOADED handler sets, so a load still in flight
    // does not count.
    return cacheFileName != null && cacheFileName.length() > 0;
  }


// Binder
  /** Handed to bound clients; getService() gives the service itself. */
  public static class AudioCacheServiceBinder extends Binder {
    /**
     * The service this binder hands to clients through getService.
     */
    private final AudioCacheService service;

    AudioCacheServiceBinder(AudioCacheService service) {
      this.service = service;
    }

    public AudioCacheService getService() {
      return service;
    }
  }


// Cache listeners: status changes of the cache are broadcast as STATUS_CHANGE.
  static class ServiceListener implements CacheListener {
    /**
     * Installed by onCreate on the first map. Each status change the map reports becomes a
     * STATUS_CHANGE broadcast.
     */
    final AudioCacheService service;

    ServiceListener(AudioCacheService service) {
      this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {
      service.broadcastStatusChange(url, status);
    }
  }

  static class LoaderListener implements CacheListener {
    /**
     * Installed on a map received by the loader receiver. It reaches the service through that
     * receiver and sends the same STATUS_CHANGE as ServiceListener.
     */
    final AudioCacheLoaderReceiver receiver;

    LoaderListener(AudioCacheLoaderReceiver receiver) {
      this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {
      receiver.service.broadcastStatusChange(url, status);
    }
  }


// Deleting a cached file
  /** What deleteAudio does once the file of url at path is checked off. */
  static class PlayCallback {
    /**
     * The URL and path are fixed when deleteAudio starts the task. The result goes through the
     * service's null-checked setters, so it leaves the map alone after onDestroy.
     */
    final AudioCacheService service;
    final String url;
    final String path;

    PlayCallback(AudioCacheService service, String url, String path) {
      this.service = service;
      this.url = url;
      this.path = path;
    }

    /** The entry can be downloaded again once its file is gone. */
    void onChecked(boolean deleted) {
      // Success resets the entry the way deleteAudio does for a missing file and announces DELETED
      // with the old path. Failure sends an ERROR whose text names the path.
      if (deleted) {
        service.setCompleted(url, false);
        service.setStatus(url, CacheStatus.READY);
        service.broadcastDeleted(url, path);
      } else {
        service.broadcastErrorMessage(url, "Unable to delete " + path);
      }
    }
  }

  /** Deletes the given files in the background, then tells the callback whether they are gone. */
  static class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    final PlayCallback callback;

    FileCheckTask(PlayCallback callback) {
      this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
      boolean deleted = true;
      for (String path : paths) {
        File file = new File(path);
        // A path counts as gone if delete succeeds or the file no longer exists. The &= makes the
        // result true only if every path is gone, and true for an empty list.
        deleted &= file.delete() || !file.exists();
      }
      return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
      // AsyncTask runs onPostExecute on the main thread, so the callback updates the map on the
      // same thread as the receivers.
      callback.onChecked(deleted);
    }
  }


// Downloader Receiver
  static class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. Results for URLs
     * the current map does not contain are ignored.
     */
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
        if (url != null && url.length() > 0 && service.cache.contains(url)) {
          String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.TO_PATH");
          // DOWNLOADING is the status cancelDownload checks before sending CANCEL.
          service.cache.setStatus(url, CacheStatus.DOWNLOADING);
          service.broadcastDownloading(url, path);
        }
      }
      if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
        if (url != null && url.length() > 0 && service.cache.contains(url)) {
          String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.TO_PATH");
          // The entry is marked completed, the counterpart of the false set after deletion.
          service.cache.setCompleted(url, true);
          service.cache.setStatus(url, CacheStatus.DOWNLOADED);
          boolean play = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
          service.broadcastDownloaded(url, path, play);
        }
      } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
        if (url != null && url.length() > 0 && service.cache.contains(url)) {
          // A cancel only changes the status. The AudioCache CANCELLED action is not sent here
          // because it is used for cache files, not downloads.
          service.cache.setStatus(url, CacheStatus.CANCELLED);
        }
      } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
        if (url != null && url.length() > 0 && service.cache.contains(url)) {
          service.cache.setStatus(url, CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
          // A non-empty message goes out with the URL. Otherwise the generic ERROR with an empty
          // FILE is sent.
          if (errorMessage != null && errorMessage.length() > 0)
            service.broadcastErrorMessage(url, errorMessage);
          else
            service.broadcastError();
        }
      }
    }
  }

// Loader Receiver
  static class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Every branch acts only when FILENAME matches loadingFile, so results of superseded loads are
     * ignored. Each branch clears the load state after it has acted.
     */
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.loadingFile)) {
          service.cacheFileName = filename;
          // The received map replaces the current one wholesale, and the old map and its entries
          // are dropped.
          service.cache = (AudioCacheMap)intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.AUDIO_CACHE");
          if (filename.equals(service.pendingFile))
            service.pendingFile = "";
          // The new map needs its own listener, or its status changes would not be broadcast.
          service.cache.setListener(new LoaderListener(this));
          service.broadcastLoaded(filename);
          service.loading = false;
          service.loadingFile = "";
        }
      } else if ("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.loadingFile)) {
          service.broadcastCancelled(filename);
          service.loading = false;
          service.loadingFile = "";
        }
      } else if ("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.loadingFile)) {
          service.broadcastError();
          service.loading = false;
          service.loadingFile = "";
        }
      }
    }
  }

// AudioCacheSaver Receiver
  static class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Any outcome of the save in flight, whether saved, cancelled or failed, ends it. If select
     * queued a file, loading it starts next, so a failed save does not block a cache switch.
     */
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.savingFile)) {
          service.broadcastSaved(filename);
          service.saving = false;
          service.savingFile = "";
          if (service.pendingFile != null && service.pendingFile.length() > 0) {
            // savingFile is already cleared at this point. loadCache clears pendingFile when it
            // starts the load, and it is cleared again here in case loadCache skipped a load of
            // that name already in flight.
            service.loadCache(service.pendingFile);
            service.pendingFile = "";
          }
        }
      } else if ("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.savingFile)) {
          service.broadcastCancelled(filename);
          service.saving = false;
          service.savingFile = "";
          if (service.pendingFile != null && service.pendingFile.length() > 0) {
            service.loadCache(service.pendingFile);
            service.pendingFile = "";
          }
        }
      } else if ("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
        if (filename != null && filename.equals(service.savingFile)) {
          service.broadcastError();
          service.saving = false;
          service.savingFile = "";
          if (service.pendingFile != null && service.pendingFile.length() > 0) {
            service.loadCache(service.pendingFile);
            service.pendingFile = "";
          }
        }
      }
    }
  }

}
