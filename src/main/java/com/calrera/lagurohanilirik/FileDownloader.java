package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time on the worker thread, through a temporary
 * file renamed into place once complete. Responses whose type is listed in UNACCEPTABLE_MIME_TYPES
 * are refused. The CANCEL action is taken in onStartCommand on the main thread, so it reaches the
 * download that is running.
 */
public class FileDownloader extends IntentService {
  static final String ACTION_CANCEL = "com.calrera.lagurohanilirik.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.calrera.lagurohanilirik.FileDownloader.broadcast.";
  private static final String EXTRA = "com.calrera.lagurohanilirik.extra.";
  /** Least time between two PROGRESS broadcasts, in ms. */
  private static final long PROGRESS_INTERVAL = 500;

  /** URLs whose download is to stop. */
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String url = intent.getStringExtra(EXTRA + "FROM_URI");
    // A CANCEL comes here after the download it was meant for has ended.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.remove(url);
      return;
    }
    String path = intent.getStringExtra(EXTRA + "TO_PATH");
    boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    File target = new File(path);
    if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
      try {
        if (!download(intent, url, path, target))
          return;
      } catch (IOException e) {
        broadcast("ERROR", url, EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
        return;
      } finally {
        cancelled.remove(url);
      }
    }
    Intent done = broadcastIntent("DOWNLOADED", url);
    done.putExtra(EXTRA + "TO_PATH", path);
    done.putExtra(EXTRA + "AUTOPLAY", autoplay);
    sendBroadcast(done);
  }

  /** Returns false when the download was refused or cancelled, which is then broadcast. */
  private boolean download(Intent intent, String url, String path, File target) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
    if (accept != null)
      connection.setRequestProperty("Accept", accept);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    File temp = new File(path + ".part");
    try {
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        String mimeType = type.split(";")[0].trim();
        for (String refused : unacceptable) {
          if (refused.equalsIgnoreCase(mimeType)) {
            broadcast("ERROR", url, EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + mimeType);
            return false;
          }
        }
      }
      long total = Math.max(0, connection.getContentLength());
      broadcast("DOWNLOADING", url, EXTRA + "TO_PATH", path);
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      long bytes = 0;
      long lastProgress = System.currentTimeMillis();
      try {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1;) {
          if (cancelled.contains(url)) {
            out.close();
            temp.delete();
            sendBroadcast(broadcastIntent("CANCELLED", url));
            return false;
          }
          out.write(buffer, 0, count);
          bytes += count;
          long now = System.currentTimeMillis();
          if (now - lastProgress >= PROGRESS_INTERVAL) {
            broadcastProgress(url, bytes, total);
            lastProgress = now;
          }
        }
      } finally {
        out.close();
        in.close();
      }
      broadcastProgress(url, bytes, total);
      target.delete();
      if (!temp.renameTo(target))
        throw new IOException("Unable to write " + path);
      return true;
    } finally {
      temp.delete();
      connection.disconnect();
    }
  }

  private Intent broadcastIntent(String name, String url) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA + "FROM_URI", url);
    return intent;
  }

  private void broadcast(String name, String url, String key, String value) {
    Intent intent = broadcastIntent(name, url);
    intent.putExtra(key, value);
    sendBroadcast(intent);
  }

  private void broadcastProgress(String url, long bytes, long total) {
    Intent intent = broadcastIntent("PROGRESS", url);
    intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
    intent.putExtra(EXTRA + "TOTAL_BYTES", total);
    sendBroadcast(intent);
  }
}
