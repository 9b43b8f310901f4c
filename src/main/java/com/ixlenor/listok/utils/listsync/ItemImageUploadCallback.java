/*
 * Observer that ItemSyncListener subscribes to completionTracker for a new item with no image URL;
 * if its subscription completes the tracker, it starts ImageUploadService through the context
 * reached via listener, subscriber, handler, starter and manager.
 */
package com.ixlenor.listok.utils.listsync;

import android.content.Intent;

import com.ixlenor.listok.image_service.ImageUploadService;

/**
 * Used for items without an image URL; only onComplete() starts ImageUploadService.
 */
final class ItemImageUploadCallback extends io.reactivex.observers.DisposableCompletableObserver {

  final ItemSyncListener listener;

  ItemImageUploadCallback(ItemSyncListener listener) {
    this.listener = listener;
  }

  @Override
  public void onError(Throwable e) {
    dispose();
  }

  @Override
  public void onComplete() {
    dispose();
    Intent intent = new Intent(listener.subscriber.handler.starter.manager.context,
        ImageUploadService.class);
    listener.subscriber.handler.starter.manager.context.startService(intent);
  }
}
