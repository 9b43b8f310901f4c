/*
 * Turns Firebase Storage progress reports for ImageDialog's download into a rounded-up percentage
 * in the dialog's progress text.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.util.Log;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

final class ProgressListener implements OnProgressListener<FileDownloadTask.TaskSnapshot> {

    final ImageDialog imageDialog;

    ProgressListener(ImageDialog imageDialog) {
        this.imageDialog = imageDialog;
    }

    @Override
    public final void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
        Log.d("mylog", "progress");
        double progress;
        progress = (100.0 * taskSnapshot.getBytesTransferred())
                / taskSnapshot.getTotalByteCount();
        // Example: 1 of 3 bytes gives 33.33, shown as "34.0%". Since 0.0 equals -0.0, a report
        // with no bytes yet leaves the text as it is.
        if (progress != -0.0)
            imageDialog.progressText.setText(Math.ceil(progress) + "%");
    }
}
