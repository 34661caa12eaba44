package com.calrera.lagurohanilirik;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist a screen hands over with setPlaylist, one MediaPlayer per track: assets from
 * the playlist's folder, local files by path, remote files from the cache when it has them, else
 * streamed, and live streams by URL. Commands arrive as PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; state, position, track and errors go out as broadcasts. Bound with any intent.
 */
public class AudioService extends Service {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final IBinder binder = new AudioServiceBinder();

  private Playlist playlist;
  private MediaPlayer player;
  private PlayerState state = PlayerState.Stopped;
  /** The track last loaded; before the first PLAY an empty item with nothing to play. */
  private AudioItem currentItem = new AudioItem("", "", "", TrackType.LINK);
  private int trackIndex = -1;
  /** PLAYER_TYPE of the last PLAY intent, echoed in STATE_CHANGED. */
  private int playerType;
  /** SEEK_TO of the last PLAY intent, applied once the player is prepared. */
  private int pendingSeek;
  private boolean prepared;
  private boolean playingCached;
  private boolean streaming;
  private boolean cacheEnabled;
  private AudioCacheService audioCacheService;

  public class AudioServiceBinder extends Binder {
    public AudioService getService() {
      return AudioService.this;
    }
  }

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (service instanceof AudioCacheService.AudioCacheServiceBinder)
        audioCacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
    }
  };

  /** Sends the position every second while playing. */
  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      Intent intent = newBroadcast("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
      intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", getPosition());
      intent.putExtra("com.calrera.lagurohanilirik.extra.FILE", currentItem.getUri());
      sendBroadcast(intent);
      handler.postDelayed(this, 1000);
    }
  };

  private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(MediaPlayer mp) {
      prepared = true;
      if (pendingSeek > 0)
        mp.seekTo(pendingSeek);
      if (state == PlayerState.Paused)
        return;
      mp.start();
      setState(PlayerState.Playing);
      handler.post(positionUpdater);
    }
  };

  /** A finished track is followed as the playlist's repeat mode says; at the end playback stops. */
  private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      int next = playlist.moveToNext(AdvanceTrigger.AUTOMATIC);
      if (next < 0)
        stop();
      else
        play(next, 0);
    }
  };

  private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      fail();
      return true;
    }
  };


// Lifecycle
  @Override
  public void onCreate() {
    Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this, AudioCacheService.class);
    bindService(intent, cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    release();
    unbindService(cacheConnection);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (getPlayAction().equals(action)) {
      // Without a playlist the track index means nothing.
      if (playlist != null) {
        int index = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", playlist.getCurrentIndex());
        playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
        int seekTo = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", 0);
        if (prepared && index == trackIndex && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
          // The track is loaded already: resume it.
          if (seekTo > 0)
            player.seekTo(seekTo);
          player.start();
          setState(PlayerState.Playing);
          handler.removeCallbacks(positionUpdater);
          handler.post(positionUpdater);
        } else if (playlist.isValidIndex(index)) {
          play(index, seekTo);
        }
      }
    } else if (getPauseAction().equals(action)) {
      if (state == PlayerState.Playing) {
        player.pause();
        handler.removeCallbacks(positionUpdater);
        setState(PlayerState.Paused);
      } else if (state == PlayerState.Preparing) {
        setState(PlayerState.Paused);
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      if (playlist != null) {
        int next = playlist.moveToNext(AdvanceTrigger.MANUAL);
        if (next >= 0)
          play(next, 0);
      }
    } else if (getPrevAction().equals(action)) {
      if (playlist != null) {
        int previous = playlist.moveToPrevious();
        if (previous >= 0)
          play(previous, 0);
      }
    }
    return START_NOT_STICKY;
  }


// Playback
  /** Moves the playlist to the track, adds it to the play history and starts preparing it. */
  private void play(int index, int seekTo) {
    release();
    playlist.setCurrentIndex(index);
    playlist.getPlayHistory().add(index);
    trackIndex = index;
    currentItem = playlist.getItem(index);
    pendingSeek = seekTo;
    Intent intent = newBroadcast("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
    intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
    sendBroadcast(intent);
    sendBroadcast(newBroadcast("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED"));

    player = new MediaPlayer();
    player.setOnPreparedListener(preparedListener);
    player.setOnCompletionListener(completionListener);
    player.setOnErrorListener(errorListener);
    String uri = currentItem.getUri();
    playingCached = false;
    streaming = false;
    try {
      if (currentItem.isAsset()) {
        String folder = playlist.getFolder();
        AssetFileDescriptor descriptor = getAssets().openFd(folder.length() > 0 ? folder + "/" + uri : uri);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      } else if (cacheEnabled && audioCacheService != null && audioCacheService.isCached(uri)) {
        player.setDataSource(audioCacheService.getPath(uri));
        playingCached = true;
      } else {
        // A local path, or the URL of a remote file or a live stream.
        player.setDataSource(uri);
        streaming = !currentItem.isLocal();
      }
      setState(PlayerState.Preparing);
      player.prepareAsync();
    } catch (IOException e) {
      fail();
    }
  }

  private void stop() {
    release();
    setState(PlayerState.Stopped);
    sendBroadcast(newBroadcast("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    stopSelf();
  }

  private void fail() {
    release();
    setState(PlayerState.Stopped);
    Intent intent = newBroadcast("com.calrera.lagurohanilirik.broadcast.ERROR");
    intent.putExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getNowPlayingTitle()));
    sendBroadcast(intent);
  }

  private void release() {
    handler.removeCallbacks(positionUpdater);
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  private void setState(PlayerState newState) {
    state = newState;
    if (playlist != null)
      playlist.setPlayerState(newState);
    Intent intent = newBroadcast("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
    intent.putExtra("com.calrera.lagurohanilirik.extra.STATE", newState.name());
    intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", playerType);
    intent.putExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM", currentItem);
    sendBroadcast(intent);
  }

  private Intent newBroadcast(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /** Title of the current track, or its URI when it has none. */
  private String getNowPlayingTitle() {
    String title = currentItem.getTitle();
    return title != null && title.length() > 0 ? title : currentItem.getUri();
  }


// Commands
  /** The playlist whose track indices PLAY, NEXT and PREVIOUS refer to; the object is kept, not copied. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /**
   * Takes up the playlist just handed over: finds the loaded track in it (-1 when it is not there)
   * and puts the player state on it.
   */
  public void updatePlaylist() {
    if (playlist != null) {
      trackIndex = playlist.indexOf(currentItem);
      playlist.setPlayerState(state);
    }
  }

  /** Plays remote files from their cached copy when the cache has one. */
  public void setCacheEnabled(boolean enabled) {
    cacheEnabled = enabled;
  }

  public void seekTo(int position) {
    if (prepared)
      player.seekTo(position);
  }

  public void setRepeatMode(RepeatMode repeatMode) {
    if (playlist != null)
      playlist.setRepeatMode(repeatMode);
  }


// Queries
  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  /** A track is loaded: preparing, playing or paused. */
  public boolean isActive() {
    return state != PlayerState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean isPlayingCached() {
    return playingCached;
  }

  /** The loaded track is played from its URL. */
  public boolean isStreaming() {
    return streaming;
  }

  public PlayerState getState() {
    return state;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** The track last loaded, kept after it stops; the empty item before the first PLAY. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Index of the loaded track in the playlist. */
  public int getTrackIndex() {
    return trackIndex;
  }

  /** Position in milliseconds; 0 unless prepared. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  /** Duration in milliseconds; 0 unless prepared. */
  public int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  public RepeatMode getRepeatMode() {
    return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
  }

  public ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
  }

  public List<Integer> getPlayHistory() {
    return playlist != null ? playlist.getPlayHistory() : new ArrayList<Integer>();
  }

  /** Title of the loaded track while it is active, else the "no track" text. */
  public String getNowPlayingText() {
    return isActive() ? getNowPlayingTitle() : getString(R.string.no_track);
  }

  public String getPlayAction() {
    return "com.calrera.lagurohanilirik.audio.action.PLAY";
  }

  public String getPauseAction() {
    return "com.calrera.lagurohanilirik.audio.action.PAUSE";
  }

  public String getStopAction() {
    return "com.calrera.lagurohanilirik.audio.action.STOP";
  }

  public String getNextAction() {
    return "com.calrera.lagurohanilirik.audio.action.NEXT";
  }

  public String getPrevAction() {
    return "com.calrera.lagurohanilirik.audio.action.PREVIOUS";
  }
}
