/*
 * Reacts to a failed Firebase Storage download started by ImageDialog, reaching into the dialog's
 * package-private progress views.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.ixlenor.listok.R;

/**
 * Logs the failure, takes the progress layout down and tells the user.
 */
final class DownloadErrorListener implements OnFailureListener {

    final ImageDialog imageDialog;

    DownloadErrorListener(ImageDialog imageDialog) {
        this.imageDialog = imageDialog;
    }

    @Override
    public final void onFailure(Exception exception) {
        Log.d("mylog", "download fail " + exception.getMessage());
        // ImageDialog hid the photo view before starting the download, so after this the dialog
        // shows neither progress nor image, only the toast.
        imageDialog.progressLayout.setVisibility(View.GONE);
        Toast.makeText(imageDialog.progressLayout.getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }

}
