/*
 * Progress callback for that download, writing the rounded-up percentage into the dialog's
 * progress text.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

final class UploadProgressListener implements OnProgressListener {
    final EditItemDialog dialog;

    UploadProgressListener(EditItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onProgress(Object obj) {
        FileDownloadTask.TaskSnapshot snapshot = (FileDownloadTask.TaskSnapshot) obj;
        double transferred = snapshot.getBytesTransferred();
        double total = snapshot.getTotalByteCount();
        double percent = (transferred * 100.0d) / total;
        // Zero compares equal to -0.0, so 0% is never shown. For example, 512 of 2048 bytes gives
        // 25.0, shown as "25.0%".
        if (!(percent == -0.0d)) {
            dialog.progressText.setText(Math.ceil(percent) + "%");
        }
    }
}
