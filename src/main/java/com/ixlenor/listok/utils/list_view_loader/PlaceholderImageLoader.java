/*
 * An ImageLoader whose overlay is a caller-chosen drawable, placeholderRes, rather than pic_check.
 * Its placeholders are the picture drawable tinted: with the theme's no_image_icon_color under the
 * overlay when checked, and black when not. It uses the base constructor that builds no
 * placeholders, reads the color, then builds them, since the overriding builders read
 * placeholderRes and iconColor. Loading runs through the base flow; only the decode in loadBitmap
 * is replaced.
 */
package com.ixlenor.listok.utils.list_view_loader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;

import java.io.File;

public final class PlaceholderImageLoader extends ImageLoader {
	/**
	 * Overlay for checked images and for the checked placeholder; the base class keeps its own
	 * private field of this name.
	 */
	private int placeholderRes;
	private int iconColor;

	public PlaceholderImageLoader(Context c, int placeholderRes) {
		super(c, (byte) 0);

		this.placeholderRes = placeholderRes;

		// app overwritten attr
		TypedArray app_theme_attrs = c.obtainStyledAttributes(R.style.AppTheme,
				new int[] { R.attr.no_image_icon_color });
		this.iconColor = app_theme_attrs.getColor(0, Color.WHITE);
		app_theme_attrs.recycle();

		// Must follow the field assignments; if called from the base constructor, the overrides
		// would see placeholderRes and iconColor as 0.
		createPlaceholders();
	}

	@Override
	protected void createPlaceholders() {
		createCheckedPlaceholder();
		createUncheckedPlaceholder();
	}

	@Override
	protected Bitmap createCheckedPlaceholder() {
		Drawable[] layers = new Drawable[2];
		Drawable noimage = ContextCompat.getDrawable(context, R.drawable.picture);
		// SRC_IN keeps the drawable's alpha shape and fills it with iconColor.
		noimage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		layers[0] = noimage;
		layers[1] = ContextCompat.getDrawable(context, placeholderRes);
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(),
				Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		layerDrawable.draw(canvas);
		// Placeholders are stored with checked true either way; loadImage never compares the flag
		// on the placeholder keys.
		memoryCache.put(checkedKey, bitmap, true);
		return bitmap;
	}

	@Override
	protected Bitmap createUncheckedPlaceholder() {
		Drawable noimage = ContextCompat.getDrawable(context, R.drawable.picture);
		noimage.setColorFilter(ContextCompat.getColor(context, R.color.black),
				PorterDuff.Mode.SRC_IN);

		Bitmap bitmap = Bitmap.createBitmap(noimage.getIntrinsicWidth(), noimage.getIntrinsicHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		noimage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		noimage.draw(canvas);
		memoryCache.put(uncheckedKey, bitmap, true);
		return bitmap;
	}

	/**
	 * overlays the check drawable on the thumb when checked
	 */
	@Override
	protected Bitmap loadBitmap(String email, String lang, String key, boolean checked) {
		// The key maps to the file name; the file sits under cacheDir/email/lang.
		String filename = App.imageNames.get(key);
		File img_file =
				new File(StorageDirs.cacheDir + "/" + email + "/" + lang,
						filename);

		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only decode: fills outWidth and outHeight without pixels.
		Bitmap tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath(), options);
		// скалирование превью если надо
		if (options.outWidth > thumbSize || options.outHeight > thumbSize) {
			// With thumbSize 96, a 400x300 image is over the limit and takes the reduced decode
			// from AppUtils.setSampleSize, while an 80x80 one is decoded whole.
			options = AppUtils.setSampleSize(options, thumbSize);
			tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath(), options);
		} else {
			tmp = BitmapFactory.decodeFile(img_file.getAbsolutePath());
		}
		// A missing or undecodable file leaves tmp null, and null goes back to the caller.
		if (tmp != null) {
			if (checked) {
				Drawable[] layers = new Drawable[2];
				layers[0] = new BitmapDrawable(context.getResources(), tmp);
				// The caller's placeholderRes is drawn over the thumb in place of pic_check.
				layers[1] = ContextCompat.getDrawable(context, placeholderRes);
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				Config config = tmp.getConfig();
				if (config == null) {
					config = Config.ARGB_8888;
				}
				// Sized to the larger layer; both layers are stretched to the full canvas.
				Bitmap finalbitmap = Bitmap
						.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), config);
				Canvas canvas = new Canvas(finalbitmap);
				layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				layerDrawable.draw(canvas);
				bitmap = finalbitmap;
			} else {
				bitmap = tmp;
			}
		}
		return bitmap;
	}
}
