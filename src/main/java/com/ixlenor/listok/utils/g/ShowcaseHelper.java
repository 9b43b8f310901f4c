package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import com.github.amlcurran.showcaseview.ShowcaseView;

public final class ShowcaseHelper {

    public ShowcaseView showcaseView;
    int step = 0;

    /**
     * enabled falls back to true when nothing is stored under the key type.
     */
    public ShowcaseHelper(Activity activity, String type) {
        this.activity = activity;

        // a non-zero status in the showcase prefs turns all showcases off
        showcaseActive = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE).getInt("status_active_list", 0) == 0;
        enabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(type, true);
    }

    /**
     * Field initializers run before the constructor body, so the values read from preferences
     * replace these defaults.
     */
    public Activity activity;
    public Boolean completed = false;
    private Boolean showcaseActive = true;
    Boolean enabled = true;

    public Boolean shouldShow() {
        return showcaseActive && enabled;
    }
}
