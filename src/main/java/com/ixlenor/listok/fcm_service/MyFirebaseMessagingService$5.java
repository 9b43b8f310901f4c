package com.ixlenor.listok.fcm_service;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import io.reactivex.observers.DisposableObserver;

import com.ixlenor.listok.model.ShoppingList;

/**
 * Takes the avatar result for a chat notice. It is tagged by list id with id 1, so each chat keeps
 * one notice, separate from list (3) and friend (2) ones.
 */
final class MyFirebaseMessagingService$5 extends DisposableObserver {
    final MyFirebaseMessagingService service;
    final ShoppingList shoppingList;
    final Context context;
    final CharSequence title;
    final CharSequence text;
    final PendingIntent contentIntent;

    MyFirebaseMessagingService$5(MyFirebaseMessagingService service, ShoppingList shoppingList, Context context,
            CharSequence title, CharSequence text, PendingIntent contentIntent) {
        this.service = service;
        this.shoppingList = shoppingList;
        this.context = context;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
    }

    @Override
    public final void onNext(Object o) {
        Bitmap bitmap = (Bitmap) o;
        // Posts with the captured application context, not the service itself.
        MyFirebaseMessagingService service = this.service;
        this.shoppingList.getListId();
        MyFirebaseMessagingService.showNotification(service, this.context, this.title, this.text, this.contentIntent,
                "com.ixlenor.listok.notify.chat." + this.shoppingList.getListId(), 1, bitmap);
    }

    @Override
    public final void onError(Throwable e) {
        // dispose() runs before the fallback notice is posted.
        dispose();
        // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
        MyFirebaseMessagingService service = this.service;
        this.shoppingList.getListId();
        MyFirebaseMessagingService.showNotification(service, this.context, this.title, this.text, this.contentIntent,
                "com.ixlenor.listok.notify.chat." + this.shoppingList.getListId(), 1, null);
    }

    @Override
    public final void onComplete() {
        dispose();
    }
}
