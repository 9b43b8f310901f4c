/*
 * Contract for fetching cache entries, either from an existing entry or from a source. Successes
 * and load failures go to a LoadListener, while per-entry and per-source failures go to an
 * ErrorListener.
 */
package com.veldarix.android.sdk.cache;

import com.veldarix.android.sdk.core.source.Source;

public interface CacheCallback {
  void fetchEntry(CacheEntry entry, CacheCallback.LoadListener listener);
  void fetchSource(Source source, CacheCallback.ErrorListener listener);

  interface Listener extends LoadListener, ErrorListener { }

  interface LoadListener {
    void onEntry(CacheEntry entry);
    void onLoadFailure();
  }

  interface ErrorListener {
    void onEntryFailure(CacheEntry entry);
    void onSourceFailure();
  }
}
