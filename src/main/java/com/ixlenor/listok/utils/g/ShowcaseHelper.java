/*
 * Runs onboarding tours and one-off tips on top of ShowcaseView, each with a custom continue
 * button. The constructor reads a global status and a per-type flag that shouldShow combines. show
 * and showMain build one overlay and hand the button to a step listener that reads and advances
 * the shared step counter, retargeting the current showcaseView on each tap; the final step hides
 * it, stores a preference flag as false and clears enabled. Every listener sets completed to true
 * on show and false on hide, and shakes the button when a touch is blocked. sortCategoriesTip
 * wraps a single tip in an RxJava Completable that finishes when the tip is hidden.
 */
package com.ixlenor.listok.utils.g;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.ixlenor.listok.R;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class ShowcaseHelper {

    /**
     * Replaced by every call to show, showMain and addView; the step listeners always act on
     * whichever overlay was stored last. sortCategoriesTip does not set it.
     */
    public ShowcaseView showcaseView;
    /**
     * Read by both step listeners, so the list tour and the main tour share one counter on the
     * same helper; each finished tour sets it back to 0.
     */
    int step = 0;

    /**
     * type is the default-preferences key for this helper's flag.
     */
    public ShowcaseHelper(Activity activity, String type) {
        this.activity = activity;

        // a non-zero status in the showcase prefs turns all showcases off
        showcaseActive = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE).getInt("status_active_list", 0) == 0;
        // A missing key counts as enabled.
        enabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(type, true);
    }

    public Activity activity;
    public Boolean completed = false;
    private Boolean showcaseActive = true;
    Boolean enabled = true;

    /**
     * True only while the global status is 0 and enabled is still true; a finished tour or a
     * hidden note sets enabled to false, so the same instance then returns false.
     */
    public Boolean shouldShow() {
        return showcaseActive && enabled;
    }

    /**
     * The list screen's tour: view first, then secondaryView. The continue button moves one step
     * per tap (ListTourSteps); its first step is taken here.
     */
    public void show(Activity activity, View view, View secondaryView) {
        // Inflated with a null parent, so the root's XML layout params are not applied; the
        // button's position comes from setButtonPosition below.
        Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.view_custom_button, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .replaceEndButton(button)
                .blockAllTouches()
                .setShowcaseEventListener(new ListTourListener(this, activity, button))
                .build();
        // Bottom-left corner with a 12 dp margin on every side.
        showcaseView.setButtonPosition(buttonPosition(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, 12f));
        ListTourSteps steps = new ListTourSteps(this, view, activity, secondaryView);
        button.setOnClickListener(steps);
        // Running step 0 here shows the first target without a tap. Trace with secondaryView set:
        // step 0 targets view and step becomes 1; a tap runs step 1, targets secondaryView and
        // step becomes 2; the next tap runs case 2 and ends the tour.
        steps.onClick(button);
    }

    /** The sort-categories tip at view (SortCategoriesTip); it completes once the tip is hidden. */
    public Completable sortCategoriesTip(View view) {
        // Completable.create runs subscribe once per subscriber, so nothing is shown until
        // something subscribes, and each subscription builds its own overlay.
        return Completable.create(new SortCategoriesTip(this, view));
    }

    /**
     * The main screen's tour: a target at view's height and half of width (MainTourTarget). The
     * continue button moves one step per tap (MainTourSteps); its first step is taken here.
     */
    public void showMain(View view, int width) {
        Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.view_custom_button, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setTarget(new MainTourTarget(this, view, width))
                .replaceEndButton(button)
                .blockAllTouches()
                .setShowcaseEventListener(new MainTourListener(this, button))
                .build();
        showcaseView.setButtonPosition(buttonPosition(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, 12f));
        // Step 0 runs at once and shows the products text; the next tap runs step 1, which ends
        // the tour.
        MainTourSteps steps = new MainTourSteps(this, view, width);
        button.setOnClickListener(steps);
        steps.onClick(button);
    }

    /**
     * A note with no target. Its button, inflated from layout, hides it; NoteListener then
     * turns it off for good.
     */
    public void addView(int layout, int width, int height, int titleRes, int textRes, int rule1, int rule2, float marginDp) {
        // layout must inflate to a Button, or the cast throws ClassCastException.
        Button button = (Button) LayoutInflater.from(activity).inflate(layout, null);
        showcaseView = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .replaceEndButton(button)
                .setContentTitle(titleRes)
                .setContentText(textRes)
                .blockAllTouches()
                .setShowcaseEventListener(new NoteListener(this, button))
                .build();
        showcaseView.setButtonPosition(buttonPosition(width, height, rule1, rule2, marginDp));
    }

    /**
     * Adds both rules to one params object and converts marginDp to pixels by screen density,
     * truncating: 12 dp at density 1.5 gives 18 px and at 2.0 gives 24 px. The same margin is used
     * on all four sides.
     */
    private RelativeLayout.LayoutParams buttonPosition(int width, int height, int rule1, int rule2, float marginDp) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(rule1);
        params.addRule(rule2);
        int margin = (int) (marginDp * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /**
     * Shows one tip on view with the sort-categories strings and completes the Rx emitter when the
     * tip is hidden.
     */
    static final class SortCategoriesTip implements CompletableOnSubscribe {

        final ShowcaseHelper helper;
        final View view;
        final int titleRes;
        final int textRes;

        SortCategoriesTip(ShowcaseHelper helper, View view) {
            this.helper = helper;
            this.view = view;
            this.titleRes = R.string.sc_title_sort_cats;
            this.textRes = R.string.sc_text_sort_cats;
        }

        /**
         * Unlike the tours, it leaves helper.showcaseView unchanged and keeps no step, so the tip
         * is a single screen that closes on an outside touch or the button.
         */
        @Override
        public void subscribe(final CompletableEmitter showcase) {

            // להגדיר את המיקום של המקבל החזותי של הדו שיח
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // Works out the same 12 dp margin as buttonPosition, inline.
            final float scale = helper.activity.getResources().getDisplayMetrics().density;
            final int margin_12 = (int) (12 * scale);

            lps.setMargins(margin_12, margin_12, margin_12, margin_12);

            final Button continueButton = (Button) (LayoutInflater.from(helper.activity).inflate(R.layout.view_custom_button, null));

            // יצירת דו שיח ראוותני והווצאתו אל הציבור
            ShowcaseView.Builder showcaseViewBuilder = new ShowcaseView.Builder(helper.activity)
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .setTarget(new ViewTarget(view))
                    .replaceEndButton(continueButton);
            showcaseViewBuilder = showcaseViewBuilder.setContentTitle(titleRes);
            showcaseViewBuilder = showcaseViewBuilder.setContentText(textRes)
                    .blockAllTouches()
                    .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            // Completion is signalled before completed is cleared, so a subscriber
                            // that runs synchronously on completion still sees completed as true.
                            showcase.onComplete();
                            helper.completed = false;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            helper.completed = true;
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                            // translationX animates toward the offset, but CycleInterpolator
                            // returns sin(6πt), so the button swings between +offset and -offset
                            // around its rest position three times and ends where it started,
                            // since sin(6π) = 0.
                            final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
                            ViewCompat
                                    .animate(continueButton)
                                    .translationX(wobbleSign)
                                    .setInterpolator(new CycleInterpolator());
                        }
                    });
            // setButtonPosition applies lps only to the view that builder.build() returns.
            ShowcaseView sc = showcaseViewBuilder.build();
            // The params apply only to this built instance; it is not stored on the helper.
            sc.setButtonPosition(lps);
        }
    }

    /**
     * Target for the main tour: x is half of width and y is the vertical centre of view on screen.
     * Example: width 1080 and a view with screen top 300 and height 200 give (540, 400). It is
     * worked out again on every getPoint call, so it follows the view if it moves.
     */
    static final class MainTourTarget implements com.github.amlcurran.showcaseview.targets.Target {

        final ShowcaseHelper helper;
        final View view;
        final int width;

        MainTourTarget(ShowcaseHelper helper, View view, int width) {
            this.helper = helper;
            this.view = view;
            this.width = width;
        }

        // return where you want to show ShowcaseView
        @Override
        public Point getPoint() {

            int pick_cat_x = width / 2;
            int location_view[] = new int[2];
            view.getLocationOnScreen(location_view);
            int pick_cat_y = location_view[1] + view.getHeight() / 2;
            Log.d("mylog", pick_cat_x + " - " + pick_cat_y);
            return new Point(pick_cat_x, pick_cat_y);
        }
    }

    /**
     * completed is false after the hide and true after the show. A blocked touch passes the button, the
     * touch_button_wobble offset and a CycleInterpolator to ViewCompat.
     */
    static final class MainTourListener extends SimpleShowcaseEventListener {

        final ShowcaseHelper helper;
        final Button button;

        MainTourListener(ShowcaseHelper helper, Button button) {
            this.helper = helper;
            this.button = button;
        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            helper.completed = false;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            helper.completed = true;
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
            final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
            ViewCompat
                    .animate(button)
                    .translationX(wobbleSign)
                    .setInterpolator(new CycleInterpolator());
        }
    }

    /**
     * Two-step main tour driven by the continue button and helper.step.
     */
    static final class MainTourSteps implements View.OnClickListener {

        final ShowcaseHelper helper;
        final View view;
        final int width;

        MainTourSteps(ShowcaseHelper helper, View view, int width) {
            this.helper = helper;
            this.view = view;
            this.width = width;
        }

        @Override
        public void onClick(View v) {
            switch (helper.step) {
                case 0:
                    // Gives the same point as MainTourTarget, worked out from the same view and
                    // width.
                    com.github.amlcurran.showcaseview.targets.Target pointProvider = new com.github.amlcurran.showcaseview.targets.Target() {
                        // return where you want to show ShowcaseView
                        @Override
                        public Point getPoint() {

                            int pick_cat_x = width / 2;
                            int location_view[] = new int[2];
                            view.getLocationOnScreen(location_view);
                            int pick_cat_y = location_view[1] + view.getHeight() / 2;
                            Log.d("mylog", pick_cat_x + " - " + pick_cat_y);
                            return new Point(pick_cat_x, pick_cat_y);
                        }
                    };
                    // true animates the move to the new target.
                    helper.showcaseView.setShowcase(pointProvider, true);
                    helper.showcaseView.setContentTitle(helper.activity.getString(R.string.sc_title_products));
                    helper.showcaseView.setContentText(helper.activity.getString(R.string.sc_text_products));
                    break;
                case 1:
                    // The key here is fixed as MA_SHOWCASE, whatever type the helper was built
                    // with.
                    PreferenceManager.getDefaultSharedPreferences(helper.activity)
                            .edit()
                            .putBoolean("MA_SHOWCASE", false)
                            .apply();
                    helper.enabled = false;
                    helper.showcaseView.hide();
                    // Resetting to 0 and returning before the increment leaves the counter at 0
                    // for the next tour.
                    helper.step = 0;
                    return;
                // Steps above 1 change nothing on screen and only advance the counter.
                default:
                    break;
            }
            helper.step++;
        }
    }

    /**
     * Same callbacks as MainTourListener, but the wobble offset is read from the activity passed in
     * rather than from helper.activity.
     */
    static final class ListTourListener extends SimpleShowcaseEventListener {

        final ShowcaseHelper helper;
        final Activity activity;
        final Button button;

        ListTourListener(ShowcaseHelper helper, Activity activity, Button button) {
            this.helper = helper;
            this.activity = activity;
            this.button = button;
        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            helper.completed = false;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            helper.completed = true;
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
            final int wobbleSign = activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
            ViewCompat
                    .animate(button)
                    .translationX(wobbleSign)
                    .setInterpolator(new CycleInterpolator());
        }

    }

    /**
     * List tour: one target, then secondaryView if there is one, then the end. The key it stores
     * is fixed as LA_SHOWCASE.
     */
    static final class ListTourSteps implements View.OnClickListener {

        final ShowcaseHelper helper;
        final View view;
        final Activity activity;
        final View secondaryView;

        ListTourSteps(ShowcaseHelper helper, View view, Activity activity, View secondaryView) {
            this.helper = helper;
            this.view = view;
            this.activity = activity;
            this.secondaryView = secondaryView;
        }

        @Override
        public void onClick(View v) {
            switch (helper.step) {
                case 0:
                    // The first move is not animated; the move to secondaryView in step 1 is.
                    helper.showcaseView.setShowcase(new com.github.amlcurran.showcaseview.targets.ViewTarget(view), false);
                    helper.showcaseView.setContentTitle(activity.getString(R.string.sc_title_members));
                    helper.showcaseView.setContentText(activity.getString(R.string.sc_text_members));
                    break;
                case 1:
                    // With no secondaryView the tour ends after one target.
                    if (secondaryView != null) {
                        helper.showcaseView.setShowcase(new com.github.amlcurran.showcaseview.targets.ViewTarget(secondaryView), true);
                        helper.showcaseView.setContentTitle(activity.getString(R.string.sc_title_all_products));
                        helper.showcaseView.setContentText(activity.getString(R.string.sc_text_all_products));
                    } else {
                        // Ending resets step to 0, hides via showcaseView.hide() and stores LA_SHOWCASE
                        // false. The return skips the increment.
                        helper.step = 0;
                        helper.showcaseView.hide();
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putBoolean("LA_SHOWCASE", false)
                                .apply();
                        helper.enabled = false;
                        return;
                    }
                    break;
                // Ending after the second target: the counter goes back to 0, the overlay is
                // hidden and the flag is stored, then the return skips the increment.
                case 2:
                    helper.step = 0;
                    helper.showcaseView.hide();
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean("LA_SHOWCASE", false)
                            .apply();
                    helper.enabled = false;
                    return;
            }
            helper.step++;
        }
    }

    /**
     * Listener for notes built by addView.
     */
    static final class NoteListener extends SimpleShowcaseEventListener {

        final ShowcaseHelper helper;
        final Button button;

        NoteListener(ShowcaseHelper helper, Button button) {
            this.helper = helper;
            this.button = button;
        }

        /**
         * Besides clearing completed, the hide stores SHL_SHOWCASE false and turns the helper off, so
         * shouldShow returns false from then on.
         */
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            helper.completed = false;
            PreferenceManager.getDefaultSharedPreferences(helper.activity)
                    .edit()
                    .putBoolean("SHL_SHOWCASE", false)
                    .apply();
            helper.enabled = false;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            helper.completed = true;
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
            final int wobbleSign = helper.activity.getResources().getDimensionPixelOffset(R.dimen.touch_button_wobble);
            ViewCompat
                    .animate(button)
                    .translationX(wobbleSign)
                    .setInterpolator(new CycleInterpolator());
        }
    }
}
