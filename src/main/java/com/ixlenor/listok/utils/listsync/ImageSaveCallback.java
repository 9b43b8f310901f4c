package com.ixlenor.listok.utils.listsync;

import android.content.Intent;

import com.ixlenor.listok.image_service.ImageUploadService;

/**
 * Both callbacks call c(); only b() also starts ImageUploadService.
 */
final class ImageSaveCallback extends b.b.e.a_2 {

  final ImageSaveTask task;

  ImageSaveCallback(ImageSaveTask task) {
    this.task = task;
  }

  @Override
  public void a() {
    c();
  }

  @Override
  public void b() {
    c();
    Intent intent = new Intent(task.target.manager.context, ImageUploadService.class);
    task.target.manager.context.startService(intent);
  }
}
