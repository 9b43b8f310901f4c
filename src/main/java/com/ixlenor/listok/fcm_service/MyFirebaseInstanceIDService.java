/*
 * When Firebase issues a new instance-ID token, stores it in App.fcmToken and in default shared
 * preferences under "FCM_TOKEN", then registers it if an encoded e-mail is known. Signed-in users
 * get a synchronous HTTP POST of e-mail and token; anonymous users get the token written under
 * lastVisitTime/<email>/token in the Firebase database.
 */
package com.ixlenor.listok.fcm_service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixlenor.listok.App;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        App.fcmToken = token;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FCM_TOKEN", token);
        // commit() writes synchronously, so the saved token is on disk before any network step
        // runs.
        editor.commit();

        if (App.encodedEmail != null) {
            if (!App.anonymousUser) {
                // Запрос на добавление токена на сервер
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("email", App.encodedEmail);
                params.put("token", token);

                // SyncHttpClient blocks the calling thread until the POST finishes, and the
                // blackhole handler discards the response, so a failed upload is not retried here.
                client.post(App.server("https://notes-app.example/add_fcm_token.php"), params, new BlackholeHttpResponseHandler() {});
            } else
                // Иначе добавляем токен в БД Firebase
                FirebaseDatabase.getInstance(App.database).getReference("lastVisitTime").child(App.encodedEmail).child("token").setValue(token);
        }
    }
}
