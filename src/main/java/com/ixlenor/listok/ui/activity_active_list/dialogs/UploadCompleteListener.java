/*
 * Success callback for the storage download started by EditItemDialog. It clears and hides the
 * progress text and bar, then loads the downloaded file into the dialog's image view.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.view.View;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

final class UploadCompleteListener implements OnSuccessListener {
    final EditItemDialog dialog;
    final File file;

    UploadCompleteListener(EditItemDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void onSuccess(Object obj) {
        dialog.progressText.setText("");
        dialog.progressBar.setVisibility(View.GONE);
        dialog.progressText.setVisibility(View.GONE);
        Glide.with(dialog.getActivity()).load(file).dontAnimate().into(dialog.imageView);
    }
}
