/*
 * Shows a picture-options dialog and reports the chosen option to a listener set by the caller as
 * an integer code. The dialog type comes in through newInstance, is kept across recreation, and
 * decides which rows are visible: type 0 hides the show and delete rows, type 1 hides only delete,
 * and any other value shows all five. Each row click calls selectOption with its code (camera 0,
 * gallery 1, show 2, delete 3, internet 4). selectOption notifies the listener and then closes the
 * dialog.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlenor.listok.R;

public final class AddPictureDialog extends DialogFragment {
    TextView cameraView, galleryView, showView, internetView, deleteView;
    /**
     * Read from the arguments in onCreate, then from saved state in onCreateDialog when there is
     * any, so the saved value wins after recreation.
     */
    int dialogType = 0;
    public interface OptionListener {
        void onOptionSelected(int option);
    }
    /**
     * Public and never assigned here, so the caller must set it before any row is clicked, because
     * selectOption calls it without a null check.
     */
    public OptionListener listener;

    public AddPictureDialog() {
        // Required empty public constructor
    }

    // --- Fragment methods
    public static AddPictureDialog newInstance(int dialogType) {
        AddPictureDialog fragment = new AddPictureDialog();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key as the argument, so onCreateDialog can read it back after
        // recreation.
        outState.putInt("dialogType", this.dialogType);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, and with it the listener field and dialogType, across
        // configuration changes.
        setRetainInstance(true);

        this.dialogType = getArguments().getInt("dialogType");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.dialogType = savedInstanceState.getInt("dialogType");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_add_picture, null);

        cameraView = (TextView) dialogView.findViewById(R.id.fromCamera);
        galleryView = (TextView) dialogView.findViewById(R.id.fromGallery);
        showView = (TextView) dialogView.findViewById(R.id.show_picture);
        deleteView = (TextView) dialogView.findViewById(R.id.delete);
        internetView = (TextView) dialogView .findViewById(R.id.fromInet);

        // GONE rows take no space and cannot be clicked, so a hidden option can never reach
        // selectOption.
        if (dialogType == 0) {
            deleteView.setVisibility(View.GONE);
            showView.setVisibility(View.GONE);
        } else if (dialogType == 1)
            deleteView.setVisibility(View.GONE);

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(0);
            }
        });

        galleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(1);
            }
        });

        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(2);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(3);
            }
        });

        internetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOption(4);
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    protected void selectOption(int option) {
        // The listener is called before dismiss().
        listener.onOptionSelected(option);
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
