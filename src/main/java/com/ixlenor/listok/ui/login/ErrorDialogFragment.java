/*
 * Shows a message from a string resource in the dialog_alert_auth layout, with Cancel to close the
 * dialog and Sign in to restart at LoginActivity. newInstance stores the resource id in the
 * arguments, onCreate reads it back, and onCreateDialog builds the AlertDialog around it. The
 * fragment is retained, and onDestroyView keeps that retained dialog from being dismissed when its
 * view is torn down.
 */
package com.ixlenor.listok.ui.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlenor.listok.R;

/**
 * Shows the user a message with a cancel button and a sign-in button.
 */
public final class ErrorDialogFragment extends DialogFragment {

    int messageResId;

    /**
     * The id must name a string resource, because it is passed to TextView.setText(int).
     */
    public static ErrorDialogFragment newInstance(int stringResourceId) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("textResId", stringResourceId);
        errorDialogFragment.setArguments(arguments);

        return errorDialogFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; the id is read once and kept in the field.
        messageResId = getArguments().getInt("textResId");

        setRetainInstance(true);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_alert_auth, null);
        TextView message = view.findViewById(R.id.tvMessage);
        message.setText(messageResId);

        builder.setView(view)
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.button_sign_in), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task with LoginActivity, so nothing
                // stays behind it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return builder.create();
    }

    @Override
    public final void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()) {
            // Clearing the dismiss message keeps the old dialog, as it goes away with the view on
            // a configuration change, from dismissing the retained fragment.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
