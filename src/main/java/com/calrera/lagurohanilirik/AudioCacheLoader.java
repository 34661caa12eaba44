package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app-private file FILENAME and broadcasts it as
 * AUDIO_CACHE with LOADED. A file not yet written loads as an empty map; one that cannot be read
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
    AudioCacheMap cache = new AudioCacheMap();
    String result = "LOADED";
    try {
      FileInputStream in = openFileInput(filename);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1;)
          bytes.write(buffer, 0, count);
      } finally {
        in.close();
      }
      Parcel parcel = Parcel.obtain();
      try {
        parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
        parcel.setDataPosition(0);
        cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
      } finally {
        parcel.recycle();
      }
    } catch (FileNotFoundException e) {
      // Nothing saved yet: the empty map.
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent done = new Intent("com.calrera.lagurohanilirik.AudioCacheLoader.broadcast." + result);
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
    done.putExtra("com.calrera.lagurohanilirik.extra.AUDIO_CACHE", cache);
    sendBroadcast(done);
  }
}
