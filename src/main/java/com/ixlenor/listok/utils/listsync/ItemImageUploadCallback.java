package com.ixlenor.listok.utils.listsync;

import android.content.Intent;

import com.ixlenor.listok.image_service.ImageUploadService;

/**
 * Used for items without an image URL; only b() starts ImageUploadService.
 */
final class ItemImageUploadCallback extends b.b.e.a_2 {

  final ItemSyncListener listener;

  ItemImageUploadCallback(ItemSyncListener listener) {
    this.listener = listener;
  }

  @Override
  public void a() {
    c();
  }

  @Override
  public void b() {
    c();
    Intent intent = new Intent(listener.subscriber.handler.starter.manager.context,
        ImageUploadService.class);
    listener.subscriber.handler.starter.manager.context.startService(intent);
  }
}
