/*
 * Shows the percentage of a Storage file download in the edit dialog's progress text.
 */
package com.ixlenor.listok.ui.activity_main.products;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

final class UploadProgressListener implements OnProgressListener {

    final EditItemDialog dialog;

    UploadProgressListener(EditItemDialog dialog) {this.dialog = dialog;}

    @Override
    public final void onProgress(Object snapshot) {
        FileDownloadTask.TaskSnapshot taskSnapshot = (FileDownloadTask.TaskSnapshot) snapshot;
        // Example: 512 of 2048 bytes gives 25.0, shown through Math.ceil as "25.0%". Zero,
        // positive or negative, is not shown.
        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
        if(progress != -0.0){
            dialog.progressText.setText(Math.ceil(progress)+"%");
        }
    }
}
