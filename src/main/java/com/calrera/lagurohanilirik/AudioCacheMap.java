package com.calrera.lagurohanilirik;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: URL to CacheItem. Cached files live in the app's cache folder on
 * external storage, under a name made from the URL alone. The listener is told of status changes;
 * it is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
  /** An empty map for a service without a cache; not to be changed. */
  static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private CacheListener listener;

  public AudioCacheMap() {
  }

  private AudioCacheMap(Parcel in) {
    for (int count = in.readInt(); count > 0; count--) {
      String url = in.readString();
      items.put(url, new CacheItem(in));
    }
  }

  /** The item of url, created when absent. */
  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  private void changeStatus(String url, CacheItem item, CacheStatus status) {
    if (item.status != status) {
      item.status = status;
      if (listener != null)
        listener.onStatusChanged(url, status);
    }
  }

  @Override
  public CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return (item != null) ? item : CacheItem.empty();
  }

  /** True when the download of url completed. */
  @Override
  public boolean isCached(String url) {
    return getItem(url).completed;
  }

  @Override
  public boolean contains(String url) {
    return items.containsKey(url);
  }

  @Override
  public int getIndex(String url) {
    return getItem(url).index;
  }

  @Override
  public CacheStatus getStatus(String url) {
    return getItem(url).status;
  }

  @Override
  public String getPath(String url) {
    return getItem(url).path;
  }

  /** The app's cache folder on external storage. */
  @Override
  public String getDirectory() {
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/Android/data/com.calrera.lagurohanilirik/cache";
  }

  /** The URL with every character but letters, digits, '.', '-' and '_' made '_'. */
  @Override
  public String getFileName(String url) {
    return url.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  @Override
  public String createPath(String url) {
    return getDirectory() + "/" + getFileName(url);
  }

  @Override
  public void setIndex(String url, int index) {
    item(url).index = index;
  }

  @Override
  public void setIndexAndStatus(String url, int index, CacheStatus status) {
    CacheItem item = item(url);
    item.index = index;
    changeStatus(url, item, status);
  }

  @Override
  public void setStatus(String url, CacheStatus status) {
    changeStatus(url, item(url), status);
  }

  @Override
  public void setPath(String url, String path) {
    item(url).path = path;
  }

  @Override
  public void setCompleted(String url, boolean completed) {
    item(url).completed = completed;
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      out.writeString(entry.getKey());
      entry.getValue().writeToParcel(out);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    public AudioCacheMap createFromParcel(Parcel in) {
      return new AudioCacheMap(in);
    }

    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
