/*
 * Immutable pairing of a thumbnail with the checked state it was drawn in, so a reader can tell
 * whether a cached bitmap still fits the row.
 */
package com.ixlenor.listok.utils.list_view_loader.cache;

import android.graphics.Bitmap;

/**
 * A cached row thumbnail, and whether it was drawn in its checked (bought) form.
 */
public final class CacheEntry {
	public final Bitmap bitmap;
	public final boolean checked;

	public CacheEntry(Bitmap bitmap, boolean checked) {
		this.bitmap = bitmap;
		this.checked = checked;
	}
}
