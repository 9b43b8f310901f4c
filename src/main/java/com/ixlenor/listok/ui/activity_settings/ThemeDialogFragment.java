/*
 * Shows a dialog of five radio buttons, one per app theme. On opening, it checks the button that
 * matches App.appTheme. A later pick writes the theme key to default shared preferences under
 * "app_theme" and sets App.appTheme. It then calls themeListener and dismisses itself, so the
 * caller must set themeListener before the user can pick.
 */
package com.ixlenor.listok.ui.activity_settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixlenor.listok.App;
import com.ixlenor.listok.R;

public final class ThemeDialogFragment extends DialogFragment {

    public interface OnThemeChangedListener {
        /**
         * Called after the new theme key has been saved and set in App.appTheme.
         */
        void onThemeChanged();
    }

    /**
     * Package-private and set by the caller after creation; it is not passed in arguments.
     */
    OnThemeChangedListener themeListener;

    /**
     * Kept public with no arguments so the framework can create the fragment again when it
     * restores state.
     */
    public ThemeDialogFragment() {
    }

    public static ThemeDialogFragment newInstance() {
        ThemeDialogFragment themeDialog = new ThemeDialogFragment();
        return themeDialog;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_theme, null);
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
        RadioButton rbMatCyan = (RadioButton) view.findViewById(R.id.radioThemeMaterialCyan);
        RadioButton rbMatBlue = (RadioButton) view.findViewById(R.id.radioThemeMaterialBlue);
        RadioButton rbDark = (RadioButton) view.findViewById(R.id.radioThemeDark);
        RadioButton rbPeach = (RadioButton) view.findViewById(R.id.radioThemePeach);
        RadioButton rbCoffee = (RadioButton) view.findViewById(R.id.radioThemeCoffe);

        // While ads are shown, the coffee and blue themes cannot be picked. If one of them is
        // already the current theme, its disabled button still shows as checked.
        if (App.showAds) {
            rbCoffee.setEnabled(false);
            rbMatBlue.setEnabled(false);
        }

        // Like SettingsFragment's mapping, the default branch checks the dark button for "dark" or
        // any unknown key.
        switch (App.appTheme) {
            case "mat_cyan":
                rg.check(R.id.radioThemeMaterialCyan);
                break;
            default:
                rg.check(R.id.radioThemeDark);
                break;
            case "mat_blue":
                rg.check(R.id.radioThemeMaterialBlue);
                break;
            case "coffee":
                rg.check(R.id.radioThemeCoffe);
                break;
            case "peach":
                rg.check(R.id.radioThemePeach);
                break;
        }
        // The listener is attached after the first check, so checking the current theme does not
        // save anything or close the dialog.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A new editor is made for each pick; apply() writes to disk in the background
                // while App.appTheme is updated at once.
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                switch (checkedId) {
                    case R.id.radioThemeMaterialCyan:
                        prefs.putString("app_theme", "mat_cyan").apply();
                        App.appTheme = "mat_cyan";
                        notifyAndDismiss();
                        break;
                    case R.id.radioThemeMaterialBlue:
                        prefs.putString("app_theme", "mat_blue").apply();
                        App.appTheme = "mat_blue";
                        notifyAndDismiss();
                        break;
                    case R.id.radioThemeCoffe:
                        prefs.putString("app_theme", "coffee").apply();
                        App.appTheme = "coffee";
                        notifyAndDismiss();
                        break;
                    case R.id.radioThemePeach:
                        prefs.putString("app_theme", "peach").apply();
                        App.appTheme = "peach";
                        notifyAndDismiss();
                        break;
                    case R.id.radioThemeDark:
                        prefs.putString("app_theme", "dark").apply();
                        App.appTheme = "dark";
                        notifyAndDismiss();
                        break;
                }
            }
        });

        // Density converts the 50 dp icon size to pixels: at density 2.0 each icon is 100 by 100
        // pixels.
        final float scale = getActivity().getResources().getDisplayMetrics().density;

        Drawable icThemeDark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_theme_dark);
        // setCompoundDrawables uses the bounds already on the drawable, so they must be set first
        // or the icon would not show at that size. Each icon sits at the end (right) of its
        // button.
        icThemeDark.setBounds(0, 0, (int) (50 * scale), (int) (50 * scale));
        rbDark.setCompoundDrawables(null, null, icThemeDark, null);

        Drawable icThemePeach = ContextCompat.getDrawable(getActivity(), R.drawable.ic_theme_peach);
        icThemePeach.setBounds(0, 0, (int) (50 * scale), (int) (50 * scale));
        rbPeach.setCompoundDrawables(null, null, icThemePeach, null);

        Drawable icThemeCoffe = ContextCompat.getDrawable(getActivity(), R.drawable.ic_theme_coffee);
        icThemeCoffe.setBounds(0, 0, (int) (50 * scale), (int) (50 * scale));
        rbCoffee.setCompoundDrawables(null, null, icThemeCoffe, null);

        Drawable icThemeBlue = ContextCompat.getDrawable(getActivity(), R.drawable.ic_theme_mat_blue);
        icThemeBlue.setBounds(0, 0, (int) (50 * scale), (int) (50 * scale));
        rbMatBlue.setCompoundDrawables(null, null, icThemeBlue, null);

        Drawable icThemeCyan = ContextCompat.getDrawable(getActivity(), R.drawable.ic_theme_mat_cyan);
        icThemeCyan.setBounds(0, 0, (int) (50 * scale), (int) (50 * scale));
        rbMatCyan.setCompoundDrawables(null, null, icThemeCyan, null);

        builder.setView(view);
        // Create the dialog and return it
        return builder.create();
    }

    /**
     * The listener runs before dismiss, so the settings screen updates its summary while the
     * dialog is still attached. A null themeListener would throw here.
     */
    protected final void notifyAndDismiss() {
        themeListener.onThemeChanged();
        this.dismiss();
    }
}
