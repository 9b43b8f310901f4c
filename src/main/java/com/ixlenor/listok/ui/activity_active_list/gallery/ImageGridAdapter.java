/*
 * Shows one grid cell per string in items, loading each string as an image with Glide and keeping
 * all cached variants on disk. Recycled cells reuse the ImageView found once through an
 * ImageHolder stored as the view's tag.
 */
package com.ixlenor.listok.ui.activity_active_list.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlenor.listok.R;

import java.util.ArrayList;

public final class ImageGridAdapter extends BaseAdapter {
    /**
     * Kept by reference rather than copied, so later changes to the caller's list appear here
     * after the grid refreshes.
     */
    public ArrayList<String> items;
    public LayoutInflater inflater;
    public Context context;

    @Override
    public final Object getItem(int position) {
        return getUrl(position);
    }

    public ImageGridAdapter(Context context, ArrayList<String> objects) {
        items = objects;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    private String getUrl(int position) {
        return items.get(position);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        final View v;
        ImageHolder holder;
        // The layout is inflated and its ImageView looked up only for a new cell; a recycled cell
        // gets its holder back from the tag.
        if (view == null) {
            holder = new ImageHolder();
            v = inflater.inflate(R.layout.item_gridview_image, parent, false);
            holder.imageView = (ImageView) v.findViewById(R.id.ivPicture);
            v.setTag(holder);
        } else {
            v = view;
            holder = (ImageHolder) v.getTag();
        }
        // Glide loads into the reused ImageView, so a recycled cell shows the image for its new
        // position.
        Glide.with(context).load(getUrl(position)).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
        return v;
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so the ids do not follow an item when the list order
        // changes.
        return position;
    }

    static final class ImageHolder {
        ImageView imageView;

        private ImageHolder() {
        }
    }
}
