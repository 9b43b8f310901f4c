/*
 * Shopping-list item model that moves three ways: as a Firebase record, through Parcel for Android
 * intents and bundles, and through Java serialization. toMap writes the list-item fields, while
 * toUserItemsMap writes a different set (pMap, pTMap, favorite) for a per-user item catalogue.
 * Identity rests on the database key alone, which equals and hashCode compare. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.ixlenor.listok.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Product implements Parcelable, Serializable {

    /**
     * Required by Parcelable; rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
    /**
     * Database key, kept outside both maps but carried in the parcel.
     */
    public String key;
    String name;
    String descr;
    double totalP;
    double count;
    String unit;
    String boughtBy;
    String addedBy;
    String catId;
    double price;
    /**
     * Written only by toUserItemsMap and the parcel, never by toMap.
     */
    public HashMap<String, Double> pMap;
    public HashMap<String, Integer> pTMap;
    /**
     * Int passed through unchanged; the code here gives it no fixed range.
     */
    int pType;
    /**
     * Carried in the parcel as one byte, 1 for true and 0 for false.
     */
    boolean bought;
    boolean taxFree;
    boolean favorite;

    @SuppressWarnings("UnusedDeclaration")
    public Product() {
    }

    /**
     * Minimal constructor for catalogue-style items; numbers default to 0 and flags to false.
     */
    public Product(String name, String catId, String unit) {
        this.name = name;
        this.catId = catId;
        this.unit = unit;
    }

    public Product(String name, String descr, double price, double totalP, String catId, int pType,
                   double count, String unit, boolean bought, String addedBy, String boughtBy) {
        this.name = name;
        this.descr = descr;
        this.price = price;
        this.totalP = totalP;
        this.catId = catId;
        this.pType = pType;
        this.count = count;
        this.unit = unit;
        this.bought = bought;
        this.addedBy = addedBy;
        this.boughtBy = boughtBy;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("descr", descr);
        result.put("price", price);
        result.put("totalP", totalP);
        result.put("catId", catId);
        result.put("pType", pType);
        result.put("count", count);
        result.put("unit", unit);
        result.put("bought", bought);
        result.put("addedBy", addedBy);
        result.put("boughtBy", boughtBy);
        result.put("taxFree", taxFree);
        return result;
    }

    @Exclude
    public Map<String, Object> toUserItemsMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("pMap", pMap);
        result.put("catId", catId);
        result.put("pTMap", pTMap);
        result.put("unit", unit);
        result.put("favorite", favorite);
        result.put("descr", descr);
        return result;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getCount() {
        return count;
    }

    public HashMap<String, Integer> getpTMap() {
        return pTMap;
    }

    public String getCatId() {
        return catId;
    }

    public HashMap<String, Double> getpMap() {
        return pMap;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isBought() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public String getBoughtBy() {
        return boughtBy;
    }

    public void setBoughtBy(String boughtBy) {
        this.boughtBy = boughtBy;
    }

    public double getTotalP() {
        return totalP;
    }

    public boolean isTaxFree() {
        return taxFree;
    }

    public void setTaxFree(boolean taxFree) {
        this.taxFree = taxFree;
    }

    public double getPrice() {
        return price;
    }

    public int getpType() {
        return pType;
    }

    public void setpTMap(HashMap<String, Integer> pTMap) {
        this.pTMap = pTMap;
    }

    public void setpMap(HashMap<String, Double> pMap) {
        this.pMap = pMap;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setpType(int pType) {
        this.pType = pType;
    }

    public void setTotalP(double totalP) {
        this.totalP = totalP;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setCount(double count) {
        this.count = count;
    }

    /**
     * Null fails the instanceof check and returns false; otherwise only the keys are compared,
     * with two null keys counting as equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Product)) {
            return false;
        } else {
            Product item = (Product) obj;
            if (key == null ? item.key != null : !key.equals(item.key)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Uses only key, consistent with equals; a null key gives 159.
     */
    public int hashCode() {
        int result = 3;
        result = 53 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(name);
        parcel.writeString(descr);
        parcel.writeDouble(price);
        // writeMap stores entry types along with the entries, so readHashMap can rebuild the
        // Double and Integer values.
        parcel.writeMap(pMap);
        parcel.writeDouble(totalP);
        parcel.writeString(catId);
        parcel.writeInt(pType);
        parcel.writeMap(pTMap);
        parcel.writeDouble(count);
        parcel.writeString(unit);
        parcel.writeByte((byte) (bought ? 1 : 0));
        parcel.writeString(boughtBy);
        parcel.writeString(addedBy);
        parcel.writeByte((byte) (taxFree ? 1 : 0));
        parcel.writeByte((byte) (favorite ? 1 : 0));
    }

    /**
     * Reads in the same order as writeToParcel; the three trailing bytes become booleans, with any
     * non-zero value meaning true.
     */
    private Product(Parcel in) {
        key = in.readString();
        name = in.readString();
        descr = in.readString();
        price = in.readDouble();
        // The class loader from Object, the bootstrap loader, suffices for the String, Double and
        // Integer entries.
        pMap = in.readHashMap(Object.class.getClassLoader());
        totalP = in.readDouble();
        catId = in.readString();
        pType = in.readInt();
        pTMap = in.readHashMap(Object.class.getClassLoader());
        count = in.readDouble();
        unit = in.readString();
        bought = (in.readByte() != 0);
        boughtBy = in.readString();
        addedBy = in.readString();
        taxFree = (in.readByte() != 0);
        favorite = (in.readByte() != 0);
    }
}
