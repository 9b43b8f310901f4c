/*
 * A list row that wraps a Product together with its key, a color and a selection flag. It can be
 * written to a Parcel, so whole lists of these rows can travel in intent extras. Equality and
 * hashing depend only on the key.
 */
package com.ixlenor.listok.ui.activity_active_list.items2;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.items.ActiveItemsAdapter;

public final class ParcelableProductRow implements Parcelable, ListRow {
    /**
     * Fixed at construction from product.key, so changing the product afterwards leaves the key
     * unchanged.
     */
    public final String key;

    public boolean selected;
    public int color;

    public Product product;

    public static final Parcelable.Creator<ParcelableProductRow> CREATOR
            = new Parcelable.Creator<ParcelableProductRow>() {
        public ParcelableProductRow createFromParcel(Parcel in) {
            return new ParcelableProductRow(in);
        }

        public ParcelableProductRow[] newArray(int size) {
            return new ParcelableProductRow[size];
        }
    };

    /**
     * A row built from a key alone has no product, color 0 and selected set to false.
     */
    public ParcelableProductRow(String key) {
        this.key = key;
    }

    public ParcelableProductRow(Product item, int color) {
        this.product = item;
        this.key = item.key;
        this.color = color;
    }

    public ParcelableProductRow(Product item, int color, byte selected) {
        this.product = item;
        this.key = item.key;
        this.color = color;
        // Any non-zero byte counts as selected.
        this.selected = selected != 0;
    }

    @Override
    public int getViewType() {
        return ActiveItemsAdapter.ItemType.TYPE_ITEM - 1;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Compares only keys and accepts any ListRow. A PlaceholderRow has a null key, so it never
     * equals a row that has one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        final ListRow other = (ListRow) obj;
        if (!key.equals(other.getKey())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is 159 plus the key's hash, or just 159 for a null key; it agrees with equals
        // because both use only the key.
        int result = 159;
        result += (key == null) ? 0 : key.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: key, product, color,
        // selected.
        dest.writeString(key);
        dest.writeParcelable(product, flags);
        dest.writeInt(color);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    protected ParcelableProductRow(Parcel in) {
        this.key = in.readString();
        this.product = (Product) in.readParcelable(Product.class.getClassLoader());
        this.color = in.readInt();
        this.selected = in.readByte() != 0;
    }
}
