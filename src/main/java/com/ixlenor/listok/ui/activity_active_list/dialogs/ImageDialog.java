/*
 * Shows one image full screen with pinch zoom. It loads the image from a per-user, per-language
 * cache folder or, when it is not cached yet, downloads it there from Firebase Storage first. The
 * image name, encoded email and language travel in the arguments from newInstance and are also
 * kept in saved state. onCreateDialog fills the package-private view fields before starting the
 * download, and the success, failure and progress listeners then update those same fields as the
 * task reports back.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.utils.StorageDirs;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public final class ImageDialog extends DialogFragment {

    /**
     * Package-private so the download listeners in this package can switch and fill these views.
     */
    PhotoView photoView;
    PhotoViewAttacher photoViewAttacher;
    TextView progressText;
    RelativeLayout progressLayout;

    String imageName;
    String encodedEmail;
    String language;



    public static ImageDialog newInstance(String imageName, String encodedEmail, String language) {
        ImageDialog imageDialog = new ImageDialog();
        Bundle b = new Bundle();
        b.putString("image", imageName);
        b.putString("ENCODED_EMAIL", encodedEmail);
        b.putString("lang", language);
        imageDialog.setArguments(b);
        return imageDialog;
    }

    @Override
    public void onSaveInstanceState (Bundle state) {
        state.putString("image", imageName);
        state.putString("ENCODED_EMAIL", encodedEmail);
        state.putString("lang", language);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment object and its fields across a configuration
        // change; onDestroyView works together with this.
        setRetainInstance(true);

        imageName = getArguments().getString("image");
        encodedEmail = getArguments().getString("ENCODED_EMAIL");
        language = getArguments().getString("lang");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved values, written under the same keys in onSaveInstanceState, take precedence over
        // the arguments read in onCreate.
        if(savedInstanceState!=null){
            imageName = savedInstanceState.getString("image");
            encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
            language = savedInstanceState.getString("lang");
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_FullScreen);
        LayoutInflater adbInflater = getActivity().getLayoutInflater();
        View dialogView = adbInflater.inflate(R.layout.dialog_show_image, null);

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        photoView = (PhotoView)dialogView.findViewById(R.id.ivPicture);
        progressLayout = (RelativeLayout) dialogView.findViewById(R.id.progressLayout);
        progressText = (TextView) dialogView.findViewById(R.id.tvProgress);

        // The cache path mirrors the storage path. For email "e", language "en" and image "a.jpg"
        // the file is StorageDirs.cacheDir + "/e/en/a.jpg", while the download reads e/en/a.jpg
        // under App.fbStoragePath.
        File cacheDir = new File(StorageDirs.cacheDir + "/" + encodedEmail, language);
        if(!cacheDir.exists()){
            if(!cacheDir.mkdirs()){
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                // Without the directory nothing can be cached, so only a toast is shown and no
                // dialog is returned.
                return null;
            }

        }
        File file = new File(cacheDir, imageName);

        if (file.exists()) {
            Glide.with(getActivity())
                    .load(file)
                    .into(photoView);
        } else {
            // The listeners reverse this once the download ends: success shows the photo view
            // again, while failure only hides the progress layout.
            photoView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            StorageReference imageRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl(App.fbStoragePath)
                    .child(encodedEmail)
                    .child(language)
                    .child(imageName);

            // getFile writes straight into the cache file, so later openings of the same image
            // take the file.exists() branch.
            imageRef.getFile(file).addOnSuccessListener(new DownloadSuccessListener(this, file))
                    .addOnFailureListener(new DownloadErrorListener(this))
            .addOnProgressListener(new ProgressListener(this));
        }

        // Built after either branch so it wraps the photo view in both cases;
        // DownloadSuccessListener calls update on it after loading.
        photoViewAttacher = new PhotoViewAttacher(photoView);
        adb.setView(dialogView);
        return adb.create();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message before the view goes keeps the
        // dialog from being dismissed when its view is torn down on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
