/*
 * Turns the alarm's intent into one POST to the push endpoint, copying each extra into a form
 * parameter without checking it.
 */
package com.ixlenor.listok.ui.sharing.change_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlenor.listok.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Fires when the alarm set by AppUtils.scheduleListChangedAlert goes off and asks the backend to
 * push a "listChanged" notice to the list's other members.
 */
public class ListChangedBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RequestParams params = new RequestParams();
        params.put("type", "listChanged");
        params.put("jsonEmails", intent.getStringExtra("jsonEmails"));
        params.put("userName", intent.getStringExtra("USER_NAME"));
        params.put("listId", intent.getStringExtra("LIST_ID"));
        // Extra and parameter names differ: ENCODED_EMAIL goes out as oEmail and SHOP_ID as
        // oShopId, so the intent that schedules this must use these exact extra keys.
        params.put("oEmail", intent.getStringExtra("ENCODED_EMAIL"));
        params.put("oShopId", intent.getStringExtra("SHOP_ID"));
        params.put("photoUrl", intent.getStringExtra("PHOTO_URL"));
        params.put("timestamp", intent.getStringExtra("TIMESTAMP"));
        // The response is discarded; the receiver returns as soon as the asynchronous request is
        // started.
        new AsyncHttpClient().post(App.server("https://app.example/send_fcm.php"), params, new BlackholeHttpResponseHandler());
    }
}
