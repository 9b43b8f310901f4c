/*
 * Runs the first-launch introduction as an AppIntro pager of five SlideFragment slides, each with
 * its own title, text, image and background colour. onCreate adds the slides in order and turns on
 * colour transitions, which blend between the colours each slide reports. Skip and Done end the
 * same way: both mark the intro as seen in the default shared preferences and in App.showAppIntro,
 * then launchNextScreen picks ConsentActivity or LoginActivity from consentNeeded and
 * App.consentStatus.
 */
package com.ixlenor.listok.ui.app_intro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.consent.ConsentActivity;
import com.ixlenor.listok.ui.login.LoginActivity;
import com.ixlenor.listok.utils.AppUtils;

public class IntroActivity extends AppIntro {
    /**
     * Starts true but is replaced at the end of onCreate by the EU-country check, before any
     * button can reach launchNextScreen.
     */
    boolean consentNeeded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window is built in portrait from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        addSlide(SlideFragment.newInstance(getText(R.string.slide_one_title), getText(R.string.slide_one_description),
                R.drawable.slide_one, Color.parseColor("#66BB6A")));

        addSlide(SlideFragment.newInstance(getText(R.string.slide_input_title), getText(R.string.slide_input_description),
                R.drawable.slide_input, Color.parseColor("#42A5F5")));

        addSlide(SlideFragment.newInstance(getText(R.string.slide_sync_title), getText(R.string.slide_sync_description),
                R.drawable.slide_sync, Color.parseColor("#7E57C2")));

        addSlide(SlideFragment.newInstance(getText(R.string.slide_chat_title), getText(R.string.slide_chat_description),
                R.drawable.slide_chat, Color.parseColor("#26A69A")));

        addSlide(SlideFragment.newInstance(getText(R.string.slide_start_title), getText(R.string.slide_start_description),
                R.drawable.slide_start, Color.parseColor("#FFA726")));

        // A transparent separator hides the line between the slides and the button bar.
        setSeparatorColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setColorTransitionsEnabled(true);
        consentNeeded = AppUtils.isEuCountry(getApplicationContext());
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // The flag is written both to the default preferences and to App.showAppIntro, so the
        // stored value and the in-memory copy agree at once; apply() writes to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAppIntro", false).apply();
        App.showAppIntro = false;

        launchNextScreen();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAppIntro", false).apply();
        App.showAppIntro = false;

        launchNextScreen();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    private void launchNextScreen() {
        // Consent is asked only when the device counts as an EU country and App.consentStatus is
        // still 0, and "login" is passed as the nextActivity extra.
        if (consentNeeded && App.consentStatus == 0) {
            Intent intent = new Intent(this, ConsentActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task first, so Back from the next screen cannot
            // return to the intro.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("nextActivity", "login");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
