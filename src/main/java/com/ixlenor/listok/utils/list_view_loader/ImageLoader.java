/*
 * Puts thumbnails into list-row image views. loadImage serves a key from the memory cache when the
 * cached checked state matches. Otherwise it queues a LoadTask on a five-thread pool, which
 * decodes the file shrunk toward thumbSize, draws a check overlay if checked, caches the result
 * and posts a PostImageRunnable through mainHandler. viewKeys holds the latest key per view, so a
 * late result for an older key is dropped. Keys absent from App.imageNames get a checked or
 * unchecked placeholder, kept in the same cache under two fixed keys and rebuilt if evicted.
 */
package com.ixlenor.listok.utils.list_view_loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.list_view_loader.cache.CacheEntry;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * a list view loader
 */
public class ImageLoader {
	protected BitmapLruCache memoryCache;
	public ExecutorService executor;
	/**
	 * Target edge in pixels for 48dp; at density 2.0 it is 96.
	 */
	protected float thumbSize;
	protected String checkedKey = "noImageCheck";
	protected String uncheckedKey = "noImageUnCheck";
	protected Context context;
	/**
	 * Built with no Looper, so it posts to the thread that constructed the loader;
	 * PostImageRunnable touches views, so that has to be the main thread.
	 */
	Handler mainHandler = new Handler();
	private final int placeholderRes;
	/** The key that each view last asked for; a load for an older key leaves the view alone. */
	private final Map<ImageView, String> viewKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Builds no placeholders, unlike the other constructor: PlaceholderImageLoader uses this one
	 * and builds them itself once its own fields, which its overrides read, are set.
	 */
	public ImageLoader(Context c, byte type) {
		this.memoryCache = new BitmapLruCache();
		this.executor = Executors.newFixedThreadPool(5, new NamedThreadFactory("adapter-active-list"));
		this.thumbSize = 48f * c.getResources().getDisplayMetrics().density;
		this.context = c;
		this.placeholderRes = R.drawable.picture;
	}

	public ImageLoader(Context c) {
		this.memoryCache = new BitmapLruCache();
		this.executor = Executors.newFixedThreadPool(5, new NamedThreadFactory("adapter-all-items"));
		this.thumbSize = 48f * c.getResources().getDisplayMetrics().density;
		this.context = c;
		this.placeholderRes = R.drawable.picture;
		createPlaceholders();
	}

	protected void createPlaceholders() {
		createCheckedPlaceholder();
		createUncheckedPlaceholder();
	}

	/**
	 * Draws the placeholder picture with pic_check over it onto a bitmap of the LayerDrawable's
	 * intrinsic size, caches it under checkedKey and returns it.
	 */
	protected Bitmap createCheckedPlaceholder() {
		Drawable[] layers = new Drawable[2];
		layers[0] = ContextCompat.getDrawable(context, placeholderRes);
		layers[1] = ContextCompat.getDrawable(context, R.drawable.pic_check);
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(),
				Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		layerDrawable.draw(canvas);
		memoryCache.put(checkedKey, bitmap, true);
		return bitmap;
	}

	protected Bitmap createUncheckedPlaceholder() {
		Drawable noimage = ContextCompat.getDrawable(context, placeholderRes);
		Bitmap bitmap = Bitmap.createBitmap(noimage.getIntrinsicWidth(), noimage.getIntrinsicHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		noimage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		noimage.draw(canvas);
		memoryCache.put(uncheckedKey, bitmap, true);
		return bitmap;
	}

	/**
	 * A cached bitmap is used only if its checked state matches checked. Otherwise the file is decoded
	 * again off the main thread, and the new entry replaces the old one under the same key.
	 */
	public final void loadImage(String email, String lang, String key, MyCircleImageView imageView, boolean checked) {
		// Recorded before any branch, so a load still in flight for an earlier key of this view is
		// discarded when it posts.
		viewKeys.put(imageView, key);
		if (App.imageNames.containsKey(key)) {
			CacheEntry entry = memoryCache.get(key);
			// An entry cached unchecked does not serve a checked request, or the reverse; the view
			// keeps its old image until the task posts back.
			if (entry != null && entry.checked == checked) {
				imageView.setImageBitmap(entry.bitmap);
			} else {
				ViewLoadRequest request = new ViewLoadRequest(email, lang, key, imageView, checked);
				executor.submit(new LoadTask(request));
			}
		} else {
			// A placeholder evicted from the cache is rebuilt synchronously on the calling thread.
			if (checked) {
				CacheEntry placeholder = memoryCache.get(checkedKey);
				if (placeholder != null) {
					imageView.setImageBitmap(placeholder.bitmap);
				} else {
					imageView.setImageBitmap(createCheckedPlaceholder());
				}
			} else {
				CacheEntry placeholder = memoryCache.get(uncheckedKey);
				if (placeholder != null) {
					imageView.setImageBitmap(placeholder.bitmap);
				} else {
					imageView.setImageBitmap(createUncheckedPlaceholder());
				}
			}
		}
	}

	public final void removeFromCache(String key) {
		memoryCache.remove(key);
	}

	public final void shutdown() {
		executor.shutdown();
	}

	protected Bitmap loadBitmap(String email, String lang, String key, boolean checked) {
		// The file is cacheDir/email/lang joined with the name that App.imageNames maps the key
		// to.
		File img_path = new File(StorageDirs.cacheDir + "/" + email + "/" + lang);
		File img_file = new File(img_path, App.imageNames.get(key));
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight; it allocates no pixels.
		options.inJustDecodeBounds = true;
		Bitmap tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath(), options);
		// скалирование превью если надо
		if (options.outWidth > thumbSize || options.outHeight > thumbSize) {
			// Only larger images go through AppUtils.setSampleSize for a reduced decode; one
			// within thumbSize, say 80x80 against 96, is decoded at full size.
			options = AppUtils.setSampleSize(options, thumbSize);
			tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath(), options);
		} else {
			tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath());
		}
		// decodeFile gives null for a missing or undecodable file, and null is returned as is;
		// LoadTask then posts it so the view gets a placeholder.
		if (tmp != null) {
			if (checked) {
				Drawable[] layers = new Drawable[2];
				layers[0] = new BitmapDrawable(context.getResources(), tmp);
				layers[1] = ContextCompat.getDrawable(context, R.drawable.pic_check);
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				Config config = tmp.getConfig();
				// getConfig can be null for some decoded formats, and createBitmap needs a config.
				if (config == null) {
					config = Config.ARGB_8888;
				}
				Bitmap finalbitmap = Bitmap
						.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), config);
				Canvas canvas = new Canvas(finalbitmap);
				// Both layers get the full canvas bounds, so the thumb is stretched to the larger
				// of the two intrinsic sizes, with the check drawn on top.
				layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				layerDrawable.draw(canvas);
				bitmap = finalbitmap;
			} else {
				bitmap = tmp;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes and caches an image with no view to update, so later loadImage calls can hit the
	 * cache; failures are printed and nothing is stored.
	 */
	public final class StoreTask implements Runnable {
		LoadRequest request;

		public StoreTask(LoadRequest r) {
			request = r;
		}

		@Override
		public final void run() {
			try {
				Bitmap bitmap = loadBitmap(request.email, request.lang, request.key, request.checked);
				if (bitmap != null) {
					memoryCache.put(request.key, bitmap, request.checked);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Arguments for a StoreTask; unlike ViewLoadRequest it holds no view.
	 */
	public final class LoadRequest {
		public String email;
		public String lang;
		public String key;
		public boolean checked;

		public LoadRequest(String email, String lang, String key, boolean checked) {
			this.email = email;
			this.lang = lang;
			this.key = key;
			this.checked = checked;
		}
	}

	final class PostImageRunnable implements Runnable {
		Bitmap bitmap;
		ImageView view;
		boolean checked;
		String key;

		public PostImageRunnable(Bitmap bitmap, ViewLoadRequest r) {
			this.bitmap = bitmap;
			this.view = r.view;
			this.checked = r.checked;
			this.key = r.key;
		}

		/**
		 * Runs on the main thread; a view that has since asked for another key is left alone. A
		 * null bitmap shows the placeholder. If that placeholder was
		 * evicted, the view keeps its current image.
		 */
		@Override
		public final void run() {
			if (!key.equals(viewKeys.get(view))) return;
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {
				if (checked) {
					CacheEntry entry = memoryCache.get(checkedKey);
					if (entry != null) {
						view.setImageBitmap(entry.bitmap);
					}
				} else {
					CacheEntry entry = memoryCache.get(uncheckedKey);
					if (entry != null) {
						view.setImageBitmap(entry.bitmap);
					}
				}
			}
		}
	}

	/**
	 * Posts the result even when it is null, so PostImageRunnable can fall back to a placeholder;
	 * if decoding throws, nothing is posted and the view keeps its image.
	 */
	final class LoadTask implements Runnable {
		ViewLoadRequest request;

		LoadTask(ViewLoadRequest r) {
			request = r;
		}

		@Override
		public final void run() {
			try {
				Bitmap bitmap = loadBitmap(request.email, request.lang, request.key, request.checked);
				if (bitmap != null) {
					memoryCache.put(request.key, bitmap, request.checked);
				}
				PostImageRunnable postImageRunnable = new PostImageRunnable(bitmap, request);
				mainHandler.post(postImageRunnable);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Captures one loadImage call, so the worker and the main-thread callback see the same key,
	 * view and checked state.
	 */
	final class ViewLoadRequest {
		public String email;
		public String lang;
		public String key;
		public MyCircleImageView view;
		public boolean checked;

		public ViewLoadRequest(String email, String lang, String key, MyCircleImageView imageView, boolean checked) {
			this.email = email;
			this.lang = lang;
			this.key = key;
			this.view = imageView;
			this.checked = checked;
		}
	}
}
