package com.calrera.lagurohanilirik;

/**
 * Told by an AudioCacheStore when the status of a URL changes.
 */
public interface CacheListener {
  void onStatusChanged(String url, CacheStatus status);
}
