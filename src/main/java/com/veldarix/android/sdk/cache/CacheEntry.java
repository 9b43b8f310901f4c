/*
 * Holds one cached source's name, active flag, time-to-live, creation timestamp and zones looked
 * up by key, all through final references. Builder carries the same fields as mutable public
 * values with their own defaults.
 */
package com.veldarix.android.sdk.cache;

import com.veldarix.android.sdk.core.source.Source;
import com.veldarix.android.sdk.zones.AdZone;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class CacheEntry {
  public final Source source;
  public final boolean active;
  public final String name;
  final long ttlMillis;
  final Date timestamp;
  private final Map<String, AdZone> entries;

  public CacheEntry(Source source, String name, boolean active, long ttlMillis, Date timestamp, Map<String, AdZone> entries) {
    this.source = source;
    this.name = name;
    this.active = active;
    this.ttlMillis = ttlMillis;
    this.timestamp = timestamp;
    // A null map is replaced by an empty HashMap, so getZone never dereferences null.
    this.entries = entries != null ? entries : new HashMap<String, AdZone>();
  }

  public AdZone getZone(String key) {
    // A missing key yields a fresh AdZone.empty() rather than null, but a key explicitly mapped to
    // null still returns null because containsKey is true.
    return entries.containsKey(key) ? entries.get(key) : AdZone.empty();
  }

  public static CacheEntry create(Source source) {
    // Defaults are an empty name, inactive, a TTL of 300000 ms (five minutes), the current time
    // and no zones.
    return new CacheEntry(source, "", false, 300000L, new Date(), new HashMap<String, AdZone>());
  }

  public static final class Builder {
    public Source source;
    public String name;
    public boolean active;
    public long ttlMillis;
    public Date timestamp;
    public Map<String, AdZone> entries;

    public Builder() {
      this.name = "";
      this.active = false;
      // The Builder's TTL starts at 0, unlike the 300000 ms that create uses.
      this.ttlMillis = 0;
      this.timestamp = new Date();
      this.entries = new HashMap<>();
    }
  }
}
