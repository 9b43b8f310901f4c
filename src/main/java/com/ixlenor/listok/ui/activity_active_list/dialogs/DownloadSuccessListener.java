/*
 * Completes ImageDialog's download: it clears the percentage text, swaps the progress layout for
 * the photo view, loads the file the download was written to and refreshes the zoom attacher.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.view.View;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

final class DownloadSuccessListener implements OnSuccessListener {

    final ImageDialog imageDialog;
    /**
     * The same cache file that was passed to getFile, so it now holds the downloaded image.
     */
    final File file;

    DownloadSuccessListener(ImageDialog imageDialog, File file) {
        this.imageDialog = imageDialog;
        this.file = file;
    }

    @Override
    public final void onSuccess(Object taskSnapshot) {
        imageDialog.progressText.setText("");
        imageDialog.progressLayout.setVisibility(View.GONE);
        imageDialog.photoView.setVisibility(View.VISIBLE);
        Glide.with(imageDialog.getActivity())
                .load(file)
                .into(imageDialog.photoView);
        imageDialog.photoViewAttacher.update();
    }
}
