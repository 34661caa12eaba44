package com.calrera.lagurohanilirik;

/**
 * The audio cache as its users see it: per URL the saved play position (the index, in ms, -1 for
 * none), the status, the path of the cached file and whether its download completed.
 */
public interface AudioCacheStore {
  CacheItem getItem(String url);

  boolean isCached(String url);

  boolean contains(String url);

  int getIndex(String url);

  CacheStatus getStatus(String url);

  String getPath(String url);

  String getDirectory();

  String getFileName(String url);

  String createPath(String url);

  void setIndex(String url, int index);

  void setIndexAndStatus(String url, int index, CacheStatus status);

  void setStatus(String url, CacheStatus status);

  void setPath(String url, String path);

  void setCompleted(String url, boolean completed);

  void setListener(CacheListener listener);
}
