package com.ixlenor.listok.utils.g;

import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.ixlenor.listok.R;

/**
 * Points the showcase at the given view with the sort-categories title and text, and pins its
 * continue button to the bottom left.
 */
public final class ShowcaseHelper$1 implements CompletableOnSubscribe {

    final ShowcaseHelper helper;
    final View view;
    final int titleRes;
    final int textRes;

    public ShowcaseHelper$1(ShowcaseHelper helper, View view) {
        this.helper = helper;
        this.view = view;
        this.titleRes = R.string.sc_title_sort_cats;
        this.textRes = R.string.sc_text_sort_cats;
    }

    @Override
    public void subscribe(final CompletableEmitter showcase) {

        // להגדיר את המיקום של המקבל החזותי של הדו שיח
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        final Float scale = (float) helper.activity.getResources().getDisplayMetrics().density;
        // Truncates rather than rounds: at density 2.625, 12 * 2.625 = 31.5 gives 31 px.
        final int margin_12 = ((Float) ((float) 12 * scale)).intValue();

        lps.setMargins(margin_12, margin_12, margin_12, margin_12);

        // Inflated without a parent, so the layout's own root params are dropped. The position
        // comes from lps after the build.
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
                        showcase.onComplete();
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
                                .animate(continueButton)
                                .translationX(wobbleSign)
                                .setInterpolator(new CycleInterpolator());
                    }
                });
        // setButtonPosition applies lps only to the view that builder.build() returns.
        ShowcaseView sc = showcaseViewBuilder.build();
        sc.setButtonPosition(lps);
    }
}
