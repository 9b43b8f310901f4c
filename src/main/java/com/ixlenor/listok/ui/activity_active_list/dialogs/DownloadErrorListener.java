package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Only logs the failure. The progress layout stays visible and the user gets no message.
 */
final class DownloadErrorListener implements OnFailureListener {

    final ImageDialog imageDialog;

    DownloadErrorListener(ImageDialog imageDialog) {
        this.imageDialog = imageDialog;
    }

    @Override
    public final void onFailure(Exception exception) {
        Log.d("mylog", "download fail " + exception.getMessage());
    }

}
