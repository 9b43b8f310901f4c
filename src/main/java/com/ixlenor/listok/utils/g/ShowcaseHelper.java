package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.ixlenor.listok.R;

import io.reactivex.Completable;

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

    /**
     * The list screen's tour: view first, then secondaryView. The continue button moves one step
     * per tap (ShowcaseHelper$6); its first step is taken here. These parts are named classes, not
     * anonymous ones, since javac would give anonymous classes the same names.
     */
    public void show(Activity activity, View view, View secondaryView) {
        Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.view_custom_button, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .replaceEndButton(button)
                .blockAllTouches()
                .setShowcaseEventListener(new ShowcaseHelper$5(this, activity, button))
                .build();
        showcaseView.setButtonPosition(buttonPosition(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, 12f));
        ShowcaseHelper$6 steps = new ShowcaseHelper$6(this, view, activity, secondaryView);
        button.setOnClickListener(steps);
        steps.onClick(button);
    }

    /** The sort-categories tip at view (ShowcaseHelper$1); it completes once the tip is hidden. */
    public Completable sortCategoriesTip(View view) {
        return Completable.create(new ShowcaseHelper$1(this, view));
    }

    /**
     * The main screen's tour: a target at view's height and half of width (ShowcaseHelper$2). The
     * continue button moves one step per tap (ShowcaseHelper$4); its first step is taken here.
     */
    public void showMain(View view, int width) {
        Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.view_custom_button, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setTarget(new ShowcaseHelper$2(this, view, width))
                .replaceEndButton(button)
                .blockAllTouches()
                .setShowcaseEventListener(new ShowcaseHelper$3(this, button))
                .build();
        showcaseView.setButtonPosition(buttonPosition(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, 12f));
        ShowcaseHelper$4 steps = new ShowcaseHelper$4(this, view, width);
        button.setOnClickListener(steps);
        steps.onClick(button);
    }

    /**
     * A note with no target. Its button, inflated from layout, hides it; ShowcaseHelper$7 then
     * turns it off for good.
     */
    public void addView(int layout, int width, int height, int titleRes, int textRes, int rule1, int rule2, float marginDp) {
        Button button = (Button) LayoutInflater.from(activity).inflate(layout, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .replaceEndButton(button)
                .setContentTitle(titleRes)
                .setContentText(textRes)
                .blockAllTouches()
                .setShowcaseEventListener(new ShowcaseHelper$7(this, button))
                .build();
        showcaseView.setButtonPosition(buttonPosition(width, height, rule1, rule2, marginDp));
    }

    private RelativeLayout.LayoutParams buttonPosition(int width, int height, int rule1, int rule2, float marginDp) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(rule1);
        params.addRule(rule2);
        int margin = (int) (marginDp * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
