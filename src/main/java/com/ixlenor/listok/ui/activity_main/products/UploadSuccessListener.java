/*
 * Runs after the product photo has been downloaded into the cache file. It clears and hides the
 * dialog's progress views, then loads that file into the dialog's image view with Glide.
 */
package com.ixlenor.listok.ui.activity_main.products;

import android.view.View;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

final class UploadSuccessListener implements OnSuccessListener {

    final EditItemDialog dialog;
    final File file;

    /**
     * file is the same cache path the download wrote to.
     */
    UploadSuccessListener(EditItemDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public final void onSuccess(Object o) {
        dialog.progressText.setText("");
        dialog.progressBar.setVisibility(View.GONE);
        dialog.progressText.setVisibility(View.GONE);
        Glide.with(dialog.getActivity())
                .load(file)
                .into(dialog.imageView);
    }
}
