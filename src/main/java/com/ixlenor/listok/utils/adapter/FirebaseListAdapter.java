package com.ixlenor.listok.utils.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

/**
 * Base adapter that keeps a FirebaseSnapshotList in step with a query and binds each item through
 * bindView.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {
    public interface OnDataChangedListener {
        /** Called when the data changes. */
        void onDataChanged(int count);
    }
    protected int layoutResId;
    private final Class<T> modelClass;
    public FirebaseSnapshotList list;
    /**
     * @param activity The activity containing the ListView
     * @param modelClass Firebase will marshall the data at a location into an instance of a class that you provide
     * @param layoutResId This is the layout used to represent a single list item. You will be responsible for populating an
     * instance of the corresponding view with the data from an instance of modelClass.
     * @param query The Firebase query to watch for data changes.
     */
    public FirebaseListAdapter(final Activity activity, final Class<T> modelClass, final int layoutResId, final Query query) {
        this.modelClass = modelClass;
        this.layoutResId = layoutResId;
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        // Creating the list subscribes to the query immediately, so callbacks can arrive before
        // the constructor's caller uses the adapter.
        this.list = new FirebaseSnapshotList(query);
        // Every change refreshes the ListView first, then reports the new count.
        this.list.listener = new FirebaseSnapshotList.ChangeListener() {
            @Override
            public final void onChanged() {
                notifyDataSetChanged();
                notifyOnDataChanged(list.snapshots.size());
            }
        };
    }
    /** The activity that is using the adapter. */
    public Activity activity;
    LayoutInflater inflater;

    public final void setQuery(final Query query) {
        // Detaches the old list from its query first, so its callbacks stop updating this adapter.
        this.cleanup();
        this.list = new FirebaseSnapshotList(query);
        this.list.listener = new FirebaseSnapshotList.ChangeListener() {
            @Override
            public final void onChanged() {
                notifyDataSetChanged();
                notifyOnDataChanged(list.snapshots.size());
            }
        };
    }
    
    /**
     * Safe to call more than once; after it, list is null and getCount reports 0.
     */
    public void cleanup() {
        if (this.list != null) {
            this.list.snapshots = null;
            // Hands back the same two listeners the list gave the query when it was built.
            this.list.query.removeEventListener(this.list);
            this.list.query.removeEventListener(this.list.valueListener);
            this.list = null;
        }
    }

    @Override
    public int getCount() {
        if (this.list == null) {
            return 0;
        }
        return this.list.snapshots.size();
    }

    /** @return The model object associated with this list item */
    @Override
    public T getItem(final int position) {
        // Return an instance of the given modelClass.
        return this.list.getItem(position).getValue(modelClass);
    }

    /** @return The {@link DatabaseReference} pointing to the data for an item at
     * position. Use this if you need to operate on the location of the item, such as data removal */
    public final DatabaseReference getRef(final int position) {
        return this.list.getItem(position).getRef();
    }

    /** @return The hash code of the key of the item at position. */
    @Override
    public long getItemId(final int position) {
        // Keys with the same hash code share an id, so ids are not guaranteed unique.
        String key = this.list.getItem(position).getRef().getKey();
        return key.hashCode();
    }

    /** @return The key of the item at position. */
    public final String getKey(final int position) {
        return this.list.getItem(position).getRef().getKey();
    }

    @Override
    public View getView(final int positionindex, final View convertView, final ViewGroup parent) {
        // What data are we interested in filling into the view
        T model = this.list.getItem(positionindex).getValue(modelClass);

        // The view that must be updated with the model contents
        View view = convertView;

        // Only inflates when there is no recycled view, so bindView must set every field it uses
        // on reused views.
        if (view == null) {
            // There is no view to re-use, create a new one.
            view = this.inflater.inflate(this.layoutResId, parent, false);
        }

        this.bindView(view, model, positionindex);

        return view;
    }

    /** Binds a model instance to a view.
     * @param view The view to bind data.
     * @param model The data at the current position.
     * @param positionindex The current position in the adapter.
     */
    protected void bindView(final View view, final T model, final int positionindex) {/** Does nothing by default. */}

    /** Notified with the item count whenever the data changes. */
    public OnDataChangedListener onDataChangedListener;

    /** Notifies the listener, if any, of the new item count.
     * @param count The number of items.
     */
    public final void notifyOnDataChanged(final int count) {
        if (this.onDataChangedListener != null) {
            this.onDataChangedListener.onDataChanged(count);
        }
    }
}
