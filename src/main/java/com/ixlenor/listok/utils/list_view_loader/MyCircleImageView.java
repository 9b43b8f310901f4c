/*
 * Wraps each image setter in a settingImage flag, so any requestLayout the superclass issues
 * during the call is dropped, while layout requests at other times pass through. The flag is set
 * right before and cleared right after each super call.
 */
package com.ixlenor.listok.utils.list_view_loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A {@link CircleImageView} that skips {@link #requestLayout()} while an image
 * is being set, so setting an image does not trigger a re-layout of the
 * parent list.
 */
public class MyCircleImageView extends CircleImageView {
	private boolean settingImage;

	public MyCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCircleImageView(Context context) {
		super(context);
	}

	@Override
	public void requestLayout() {
		// Dropping the request means a new image of a different size does not re-measure the view;
		// it keeps its laid-out size.
		if (!settingImage) {
			super.requestLayout();
		}
	}

	@Override
	public void setImageResource(int resId) {
		settingImage = true;
		super.setImageResource(resId);
		settingImage = false;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		settingImage = true;
		super.setImageDrawable(drawable);
		settingImage = false;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		settingImage = true;
		super.setImageBitmap(bm);
		settingImage = false;
	}

	@Override
	public void setImageURI(Uri uri) {
		settingImage = true;
		super.setImageURI(uri);
		settingImage = false;
	}
}
