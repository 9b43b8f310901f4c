/*
 * Observer that ImageSaveTask subscribes to completionTracker once an item image has been written;
 * if its subscription is the one that completes the tracker, it starts ImageUploadService with the
 * manager's context.
 */
package com.ixlenor.listok.utils.listsync;

import android.content.Intent;

import com.ixlenor.listok.image_service.ImageUploadService;

/**
 * Both callbacks call dispose(); only onComplete() also starts ImageUploadService.
 */
final class ImageSaveCallback extends io.reactivex.observers.DisposableCompletableObserver {

  final ImageSaveTask task;

  ImageSaveCallback(ImageSaveTask task) {
    this.task = task;
  }

  @Override
  public void onError(Throwable e) {
    dispose();
  }

  @Override
  public void onComplete() {
    dispose();
    Intent intent = new Intent(task.target.manager.context, ImageUploadService.class);
    task.target.manager.context.startService(intent);
  }
}
