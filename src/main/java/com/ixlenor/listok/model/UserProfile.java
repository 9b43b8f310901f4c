/*
 * Holds one user's profile and settings, such as name, email, language, tax settings, currency and
 * flags for ads, subscription and categories. toMap builds the field map written to the Firebase
 * database and used by UserList.toMap for each shopper. The Parcelable methods copy the same ten
 * fields in a fixed order, and Serializable lets the whole object be serialized as well. The key,
 * waitForAccess, confirmByFriend and block fields are left out of both toMap and the parcel.
 */
package com.ixlenor.listok.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserProfile implements Parcelable, Serializable {

    public String key;

    private String name;
    private String email;
    private String imageUrl;
    private String lang;
    /**
     * Public, and left out of toMap and the parcel, so it is lost when the profile is parcelled.
     */
    public boolean waitForAccess;
    private boolean confirmByFriend;
    private boolean taxEnable;
    private double taxRate;
    private String currency;
    private boolean showAds;
    private boolean chkSubscribe;
    private boolean catsDisable;
    /**
     * Has only a getter here and is not in toMap or the parcel, so it stays false after a parcel
     * round trip.
     */
    private boolean block;

    /**
     * Firebase's data mapping needs a public no-argument constructor to build instances from
     * database snapshots.
     */
    public UserProfile() {
    }

    /**
     * Leaves imageUrl null; the overload below also sets it, and both leave the ads, subscription
     * and category flags false.
     */
    public UserProfile(String name, String email, String lang, boolean taxEnable, double taxRate, String currency) {
        this.name = name;
        this.email = email;
        this.lang = lang;
        this.taxEnable = taxEnable;
        this.taxRate = taxRate;
        this.currency = currency;
    }

    public UserProfile(String name, String email, String imageUrl, String lang, boolean taxEnable, double taxRate, String currency) {
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
        this.lang = lang;
        this.taxEnable = taxEnable;
        this.taxRate = taxRate;
        this.currency = currency;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("email", email);
        result.put("imageUrl", imageUrl);
        result.put("lang", lang);
        result.put("taxEnable", taxEnable);
        result.put("taxRate", taxRate);
        result.put("currency", currency);
        result.put("showAds", showAds);
        result.put("catsDisable", catsDisable);
        result.put("chkSubscribe", chkSubscribe);
        return result;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLang() {
        return lang;
    }

    public boolean isWaitForAccess() {
        return waitForAccess;
    }

    public void setWaitForAccess(boolean waitForAccess) {
        this.waitForAccess = waitForAccess;
    }

    public boolean isConfirmByFriend() {
        return confirmByFriend;
    }

    public void setConfirmByFriend(boolean confirmByFriend) {
        this.confirmByFriend = confirmByFriend;
    }

    public boolean isTaxEnable() {
        return taxEnable;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public boolean isChkSubscribe() {
        return chkSubscribe;
    }

    public void setChkSubscribe(boolean chkSubscribe) {
        this.chkSubscribe = chkSubscribe;
    }

    public boolean isCatsDisable() {
        return catsDisable;
    }

    public void setCatsDisable(boolean catsDisable) {
        this.catsDisable = catsDisable;
    }

    public boolean isBlock() {
        return block;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(imageUrl);
        dest.writeString(lang);
        dest.writeByte((byte) (taxEnable ? 1 : 0));
        dest.writeDouble(taxRate);
        dest.writeString(currency);
        dest.writeByte((byte) (showAds ? 1 : 0));
        dest.writeByte((byte) (chkSubscribe ? 1 : 0));
        dest.writeByte((byte) (catsDisable ? 1 : 0));
    }

    protected UserProfile(Parcel in) {
        name = in.readString();
        email = in.readString();
        imageUrl = in.readString();
        lang = in.readString();
        taxEnable = in.readByte() != 0;
        taxRate = in.readDouble();
        currency = in.readString();
        showAds = in.readByte() != 0;
        chkSubscribe = in.readByte() != 0;
        catsDisable = in.readByte() != 0;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
