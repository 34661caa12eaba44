/*
 * Runs on the IntentService worker thread, one intent at a time. The file holds the layout
 * AudioCacheLoader reads back: a count, then each URL with its item. FILENAME is echoed so
 * receivers can match the reply.
 */
package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, marshalled from a Parcel, to the app-private file FILENAME, then
 * broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
    AudioCacheMap cache = intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.AUDIO_CACHE");
    String result = "SAVED";
    // Recycled in finally, whether or not the write succeeded.
    Parcel parcel = Parcel.obtain();
    try {
      cache.writeToParcel(parcel, 0);
      FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
      try {
        // MODE_PRIVATE overwrites any earlier file rather than appending.
        out.write(parcel.marshall());
      } finally {
        out.close();
      }
    } catch (IOException e) {
      result = "ERROR";
    } finally {
      parcel.recycle();
    }
    Intent done = new Intent("com.calrera.lagurohanilirik.AudioCacheSaver.broadcast." + result);
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", filename);
    sendBroadcast(done);
  }
}
