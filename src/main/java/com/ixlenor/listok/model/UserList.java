/*
 * Models a shopping list for two uses: toMap builds the field map written to the Firebase
 * database, and the Parcelable methods carry the list between Android components. Creation and
 * change times are held as maps whose value is ServerValue.TIMESTAMP, which the database replaces
 * with its own time when the map is written. Shoppers sit in usersShopping keyed by string, and
 * toMap converts each UserProfile to a nested map through UserProfile.toMap. The key field is
 * parcelled but kept out of toMap. tsView goes through neither toMap nor the parcel.
 */
package com.ixlenor.listok.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class UserList implements Parcelable {
    /**
     * Public, and not part of toMap, so it travels only in the parcel.
     */
    public String key;
    private String listName;
    private String shop;
    private String shopName;
    private String owner;
    private HashMap<String, UserProfile> usersShopping;
    private String goodsNumber;
    private int position;
    private HashMap<String, Object> tsCreated;
    private HashMap<String, Object> tsChanged;
    private String lang;
    private String isNew;
    private String listP;
    private double taxRate;
    private boolean shared;

    /**
     * Neither toMap nor writeToParcel includes this field, so a list rebuilt from a parcel has
     * tsView 0.
     */
    private long tsView;

    /**
     * Firebase's data mapping needs a public no-argument constructor to build instances from
     * database snapshots.
     */
    public UserList() {
    }

    /**
     * Starts usersShopping and tsChanged as empty maps; fields not passed in keep Java defaults,
     * such as taxRate 0.0, shared false and isNew null.
     */
    public UserList(String listName, String shop, String shopName, String owner, int position, HashMap<String, Object> timestampCreated, String lang) {
        this.listName = listName;
        this.shop = shop;
        this.shopName = shopName;
        this.owner = owner;
        this.position = position;
        usersShopping = new HashMap<>();
        this.tsCreated = timestampCreated;
        tsChanged = new HashMap<>();
        this.lang = lang;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        HashMap<String, Object> usersShoppingMap = new HashMap<>();
        if(usersShopping != null) {
            for (Map.Entry<String, UserProfile> entry : usersShopping.entrySet()) {
                usersShoppingMap.put(entry.getKey(), entry.getValue().toMap());
            }
        }
        result.put("listName", listName);
        result.put("shop", shop);
        result.put("shopName", shopName);
        result.put("owner", owner);
        result.put("usersShopping", usersShoppingMap);
        result.put("goodsNumber", goodsNumber);
        result.put("position", position);
        result.put("tsCreated", tsCreated);
        result.put("tsChanged", tsChanged);
        result.put("lang", lang);
        result.put("isNew", isNew);
        result.put("listP", listP);
        result.put("taxRate", taxRate);
        result.put("shared", shared);
        return result;
    }


    public String getListName() {
        return listName;
    }

    public String getShop() {
        return shop;
    }

    public String getOwner() {
        return owner;
    }

    public HashMap<String, UserProfile> getUsersShopping() {
        return usersShopping;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public HashMap<String, Object> getTsCreated() {
        return tsCreated;
    }

    public int getPosition() {
        return position;
    }

    public HashMap<String, Object> getTsChanged() {
        return tsChanged;
    }

    public String getLang() {
        return lang;
    }

    public String getIsNew() {
        return isNew;
    }

    public String getListP() {
        return listP;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public void setTimestampLastChangedToNow() {
        HashMap<String, Object> timestampLastChangedNow = new HashMap<>();
        // The placeholder is stored under the key "tsChanged", while setTsCreatedToNow uses
        // "timestamp", so code reading these maps must use the matching key.
        timestampLastChangedNow.put("tsChanged", ServerValue.TIMESTAMP);
        tsChanged = timestampLastChangedNow;
    }

    public void setTsCreatedToNow() {
        HashMap<String, Object> timeStampNow = new HashMap<>();
        timeStampNow.put("timestamp", ServerValue.TIMESTAMP);
        tsCreated = timeStampNow;
    }

    public long getTsView() {
        return tsView;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public void setListP(String listP) {
        this.listP = listP;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public static final Creator<UserList> CREATOR = new Creator<UserList>() {
        @Override
        public UserList createFromParcel(Parcel in) {
            return new UserList(in);
        }
        @Override
        public UserList[] newArray(int size) {
            return new UserList[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(listName);
        dest.writeString(shop);
        dest.writeString(shopName);
        dest.writeString(owner);
        dest.writeMap(usersShopping);
        dest.writeString(goodsNumber);
        dest.writeInt(position);
        dest.writeMap(tsCreated);
        dest.writeMap(tsChanged);
        dest.writeString(lang);
        dest.writeString(isNew);
        dest.writeString(listP);
        dest.writeDouble(taxRate);
        // The boolean travels as one byte, 1 for true and 0 for false, and is read back as "not
        // 0".
        dest.writeByte((byte) (shared ? 1 : 0));
    }
    private UserList(Parcel in) {
        key = in.readString();
        listName = in.readString();
        shop = in.readString();
        shopName = in.readString();
        owner = in.readString();
        // The UserProfile class loader lets the parcel rebuild the map's UserProfile values; the
        // key is not read again, since it was written first.
        usersShopping = in.readHashMap(UserProfile.class.getClassLoader());
        goodsNumber = in.readString();
        position = in.readInt();
        tsCreated = in.readHashMap(Object.class.getClassLoader());
        tsChanged = in.readHashMap(Object.class.getClassLoader());
        lang = in.readString();
        isNew = in.readString();
        listP = in.readString();
        taxRate = in.readDouble();
        shared = in.readByte() != 0;
    }

    public String getShopName() {
        return shopName;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }
}
