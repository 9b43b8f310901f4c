/*
 * Holds decoded bitmaps in memory under string keys, within a byte budget of a quarter of the VM's
 * maximum heap. The map keeps access order, so each get or put moves a key to the end, and
 * trimToSize drops entries from the front (least recently used first) until the total fits.
 * currentSize is the sum of row bytes times height over the stored bitmaps and is adjusted on each
 * put and remove.
 */
package com.ixlenor.listok.utils.list_view_loader;

import android.graphics.Bitmap;

import com.ixlenor.listok.utils.list_view_loader.cache.CacheEntry;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache {
	public long currentSize = 0;
	public Map<String, CacheEntry> entries;
	private long maxSize;

	public BitmapLruCache() {
		this.entries = Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
		// For example, a 256 MB heap limit gives a 64 MB budget.
		maxSize = Runtime.getRuntime().maxMemory() / 4;
	}

	public final synchronized CacheEntry get(String key) {
		try {
			if (!entries.containsKey(key)) {
				return null;
			}
			return entries.get(key);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	public final synchronized void put(String key, Bitmap bitmap, boolean checked) {
		try {
			if (entries.containsKey(key)) {
				// Subtracting the old bitmap first keeps a replaced key from being counted twice.
				currentSize -= sizeOf(entries.get(key).bitmap);
			}
			entries.put(key, new CacheEntry(bitmap, checked));
			currentSize += sizeOf(bitmap);
			trimToSize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void trimToSize() {
		if (currentSize > maxSize) {

			Iterator<Map.Entry<String, CacheEntry>> iter = entries.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, CacheEntry> entry = iter.next();
				currentSize -= sizeOf(entry.getValue().bitmap);
				iter.remove();
				// The newest entry sits last, so it is removed only if the total is still over
				// budget once every older entry is gone.
				if (currentSize <= maxSize) {
					break;
				}
			}
		}
	}

	public final synchronized void remove(String key) {
		try {
			currentSize -= sizeOf(entries.get(key).bitmap);
			entries.remove(key);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private static long sizeOf(Bitmap bitmap) {
		if (bitmap != null) {
			// A 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40,000 bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		} else {
			return 0;
		}
	}
}
