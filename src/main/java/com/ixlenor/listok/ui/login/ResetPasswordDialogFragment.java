/*
 * Asks for an e-mail address and, once it matches Patterns.EMAIL_ADDRESS, has
 * LoginActivity.defaultAuth send a password reset mail and closes. The keyboard's Done key and the
 * Send button run the same check and send. onActivityCreated opens the soft keyboard with the
 * dialog, and onDismiss shows a check-your-inbox toast when the dialog closes.
 */
package com.ixlenor.listok.ui.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlenor.listok.R;

/**
 * Asks for an e-mail address and sends a password reset e-mail to it.
 */
public final class ResetPasswordDialogFragment extends DialogFragment {

    EditText emailEdit;
    /**
     * Cast from the host in onCreate, so a host that is not a LoginActivity makes the cast throw.
     */
    LoginActivity loginActivity;

    public static ResetPasswordDialogFragment newInstance() {
        return new ResetPasswordDialogFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        loginActivity = (LoginActivity) getActivity();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // onCreateDialog has already run by this point, so getDialog() has a window; this mode
        // opens the keyboard with the dialog so the address can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_remind_email, null);

        emailEdit = view.findViewById(R.id.edit_text_email);
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Done, or a key-down event passed with the action, runs the same check as the
                // Send button; returning true consumes every action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String email = emailEdit.getText().toString();
                    boolean cancel = false;
                    // The address is matched as typed, with no trimming, so a trailing space makes
                    // it invalid and puts the error on the field.
                    boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
                    if (!validEmail) {
                        emailEdit.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
                        cancel = true;
                    }
                    if (!cancel) {
                        requestPasswordReset(email);
                        // dismiss() leads to onDismiss, which shows the inbox toast.
                        dismiss();
                    }
                }
                return true;
            }
        });

        // Held in a final variable so that the builder and the replacement button handler in
        // onShow run the same code.
        final DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Send reset email
                String email = emailEdit.getText().toString();
                boolean cancel = false;
                boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
                if (!validEmail) {
                    emailEdit.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
                    cancel = true;
                }
                if (!cancel) {
                    requestPasswordReset(email);
                    dismiss();
                }
            }
        };
        builder.setView(view).setPositiveButton(getString(R.string.btn_send), sendListener);

        final AlertDialog dialog = builder.create();
        // The Send button's own click handler would close the dialog before the check, so it
        // calls sendListener, which closes it only once the request is sent.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shown) {
                // The button exists only once the dialog is shown, so its handler is replaced here
                // and not on the builder.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View button) {
                        sendListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Asks the default FirebaseAuth instance to send a password reset e-mail.
     */
    private void requestPasswordReset(String email) {
        // LoginActivity.defaultAuth must already be set when this runs.
        // Nothing here waits for the result, so the dialog closes right away.
        LoginActivity.defaultAuth.sendPasswordResetEmail(email);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs on every close, so the toast appears both after a send and after any
        // other way the dialog is dismissed.
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.text_check_inbox),
                Toast.LENGTH_LONG).show();
    }
}
