/*
 * Sets one shop's name at userShops/<email>/<App.language>/<shopId>/shopName under the given root,
 * leaving the shop's other fields untouched.
 */
package com.ixlenor.listok.utils;

import com.google.firebase.database.DatabaseReference;
import com.ixlenor.listok.App;

/**
 * Shop writes shared by the shop dialogs.
 */
public final class FireBaseUtils {

    public static void updateShopToFirebase(String shopId, String shopName, String encodedEmail, DatabaseReference root) {
        root.child("userShops").child(encodedEmail).child(App.language).child(shopId).child("shopName").setValue(shopName);
    }
}
