/*
 * Dialog fragment for picking a colour. newInstance stores the start colour and both modes in the
 * fragment arguments, and onCreateDialog rebuilds a ChromaView from them inside an alert dialog.
 * The view's confirm passes the colour to listener when one is set. Both confirm and cancel close
 * the dialog.
 */
package com.melrazo.vintagechroma;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melrazo.vintagechroma.a.ColorMode;
import com.melrazo.vintagechroma.b.ChromaView;

/**
 * The colour picker as a dialog: a ChromaView whose confirm hands the colour to listener.
 */
public class ChromaDialog extends DialogFragment {
    private static final String ARG_INITIAL_COLOR = "initialColor";
    private static final String ARG_COLOR_MODE = "colorMode";
    private static final String ARG_INDICATOR_MODE = "indicatorMode";

    /**
     * A plain field rather than an argument, so it is not restored if the fragment is recreated,
     * and it must be set again after that.
     */
    public ColorSelectListener listener;

    /**
     * The settings go into the arguments bundle, so they survive the fragment being recreated by
     * the system.
     */
    public static ChromaDialog newInstance(int initialColor, ColorMode colorMode, IndicatorMode indicatorMode) {
        ChromaDialog dialog = new ChromaDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_COLOR, initialColor);
        args.putSerializable(ARG_COLOR_MODE, colorMode);
        args.putSerializable(ARG_INDICATOR_MODE, indicatorMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs the arguments that newInstance sets; a fragment created another way has none to
        // read.
        ChromaView chromaView = new ChromaView(getArguments().getInt(ARG_INITIAL_COLOR),
                (ColorMode) getArguments().getSerializable(ARG_COLOR_MODE),
                (IndicatorMode) getArguments().getSerializable(ARG_INDICATOR_MODE), getActivity());
        chromaView.setActionListener(new ChromaView.ActionListener() {
            @Override
            public void onConfirm(int color) {
                // With no listener, a confirm only closes the dialog.
                if (listener != null) {
                    listener.onColorSelected(color);
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        // No buttons are added here, so closing depends on the view's callbacks or on the dialog's
        // usual cancel.
        return new AlertDialog.Builder(getActivity()).setView(chromaView).create();
    }

    /**
     * The picker's settings, gathered before the dialog is made.
     */
    public static final class Builder {
        public int initialColor;
        public ColorMode colorMode;
        public IndicatorMode indicatorMode;
        public ColorSelectListener listener;
    }
}
