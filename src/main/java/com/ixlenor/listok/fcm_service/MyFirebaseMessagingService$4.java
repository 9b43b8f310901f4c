package com.ixlenor.listok.fcm_service;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import io.reactivex.observers.DisposableObserver;

import com.ixlenor.listok.model.ShoppingList2;

/**
 * Takes the avatar result for a list-change notice. Both posting paths use the "listchange." tag
 * plus the list key and id 3, so one list never has two such notices at once.
 */
final class MyFirebaseMessagingService$4 extends DisposableObserver {
    final MyFirebaseMessagingService service;
    final ShoppingList2 shoppingList;
    final CharSequence title;
    final CharSequence text;
    final PendingIntent contentIntent;

    MyFirebaseMessagingService$4(MyFirebaseMessagingService service, ShoppingList2 shoppingList, CharSequence title,
            CharSequence text, PendingIntent contentIntent) {
        this.service = service;
        this.shoppingList = shoppingList;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
    }

    @Override
    public final void onNext(Object o) {
        // loadBitmap only emits Bitmap values, so this cast holds.
        Bitmap bitmap = (Bitmap) o;
        MyFirebaseMessagingService.showNotification(this.service, this.service.getApplicationContext(), this.title,
                this.text, this.contentIntent,
                "com.ixlenor.listok.notify.listchange." + this.shoppingList.key, 3, bitmap);
    }

    @Override
    public final void onError(Throwable e) {
        // dispose() runs first; onComplete() does nothing else.
        dispose();
        // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
        MyFirebaseMessagingService.showNotification(this.service, this.service.getApplicationContext(), this.title,
                this.text, this.contentIntent,
                "com.ixlenor.listok.notify.listchange." + this.shoppingList.key, 3, null);
    }

    @Override
    public final void onComplete() {
        dispose();
    }
}
