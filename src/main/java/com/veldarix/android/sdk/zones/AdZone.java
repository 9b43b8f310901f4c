/*
 * Holds a zone's ads as a list, plus a map from key to Size. empty() builds a zone with an empty
 * name and no ads, and Builder accumulates the key map through mapAdToKey.
 */
package com.veldarix.android.sdk.zones;

import com.veldarix.android.sdk.dimens.Size;
import com.veldarix.android.sdk.model.Ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdZone {

  public final Map<String, Size> adsByKey;
  public final List<Ad> items;
  private final String name;

  public AdZone(String name, Map<String, Size> adsByKey, List<Ad> ads) {
    this.name = name;
    this.adsByKey = adsByKey;
    this.items = ads;
  }

  public static AdZone empty() {
    return new AdZone("", new HashMap<String, Size>(), new ArrayList<Ad>());
  }

  public boolean hasItems() {
    // Assumes items is non-null, since the constructor stores whatever list it is given.
    return !items.isEmpty();
  }

  public static final class Builder {
    public String name;
    public final Map<String, Size> adsByKey;
    public List<Ad> items;

    public Builder() {
      // Only adsByKey is preallocated; name and items start null until assigned.
      this.name = null;
      this.adsByKey = new HashMap<>();
      this.items = null;
    }

    public void mapAdToKey(String id, Size size) {
      // Reusing an id overwrites its earlier Size.
      adsByKey.put(id, size);
    }
  }
}
