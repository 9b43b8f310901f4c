package com.ixlenor.listok.fcm_service;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import io.reactivex.observers.DisposableObserver;

import com.ixlenor.listok.model.UserProfile;

/**
 * Takes the avatar result for a friend request. It is tagged by the friend's email with id 2, so a
 * repeat request from the same friend reuses one notice.
 */
final class MyFirebaseMessagingService$6 extends DisposableObserver {
    final MyFirebaseMessagingService service;
    final Context context;
    final CharSequence title;
    final CharSequence text;
    final PendingIntent contentIntent;
    final UserProfile friend;

    MyFirebaseMessagingService$6(MyFirebaseMessagingService service, Context context, CharSequence title,
            CharSequence text, PendingIntent contentIntent, UserProfile friend) {
        this.service = service;
        this.context = context;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        this.friend = friend;
    }

    @Override
    public final void onNext(Object o) {
        // The image URL came from the profile; this cast holds because loadBitmap only emits
        // Bitmap values.
        Bitmap bitmap = (Bitmap) o;
        MyFirebaseMessagingService.showNotification(this.service, this.context, this.title, this.text,
                this.contentIntent, "com.ixlenor.listok.notify.friend." + this.friend.getEmail(), 2, bitmap);
    }

    @Override
    public final void onError(Throwable e) {
        // dispose() runs before the fallback notice is posted.
        dispose();
        // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
        MyFirebaseMessagingService.showNotification(this.service, this.context, this.title, this.text,
                this.contentIntent, "com.ixlenor.listok.notify.friend." + this.friend.getEmail(), 2, null);
    }

    @Override
    public final void onComplete() {
        dispose();
    }
}
