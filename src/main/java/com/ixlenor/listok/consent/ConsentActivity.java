/*
 * Runs a consent screen and records the user's answer, then routes to the next screen. Agreeing
 * stores 2 in both App.consentStatus and the default SharedPreferences key "consent_status", then
 * navigates at once. Disagreeing stores 1, hides the start layout and shows the end layout, whose
 * close button navigates. The "nextActivity" extra selects the target in navigateNext: "main"
 * opens MainActivity, "login" opens LoginActivity and forwards "resumeLogin", and anything else,
 * including a missing extra, just finishes. The back key navigates the same way once any answer is
 * recorded.
 */
package com.ixlenor.listok.consent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.login.LoginActivity;

public class ConsentActivity extends AppCompatActivity {

    TextView textTop;
    LinearLayout layoutStart;
    LinearLayout layoutEnd;
    Button agreeButton;
    Button disagreeButton;
    Button closeButton;
    public Toolbar toolbar;
    String nextActivity;
    String resumeLogin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        if (App.keepAwake){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Both extras are read once here; either may be null, and a null nextActivity makes
        // navigateNext fall through to finish().
        nextActivity = getIntent().getStringExtra("nextActivity");
        resumeLogin = getIntent().getStringExtra("resumeLogin");
        // Declared final so the click listeners below can capture it.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        layoutStart = (LinearLayout) findViewById(R.id.layoutStart);
        layoutEnd = (LinearLayout) findViewById(R.id.layoutEnd);
        textTop = (TextView) findViewById(R.id.tvTop);
        // The consent_text_top string is used as a format pattern with the app name as its
        // argument.
        textTop.setText(String.format(getResources().getString(R.string.consent_text_top), getString(R.string.app_name)));
        agreeButton = (Button) findViewById(R.id.btnAgree);
        disagreeButton = (Button) findViewById(R.id.btnDisagree);
        closeButton = (Button) findViewById(R.id.btnClose);

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutStart.setVisibility(View.GONE);
                layoutEnd.setVisibility(View.VISIBLE);
                // The in-memory status and the stored preference are set together, so later checks
                // of either agree; apply() writes the preference asynchronously.
                App.consentStatus = 1;
                prefs.edit().putInt("consent_status", 1).apply();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.consentStatus = 2;
                prefs.edit().putInt("consent_status", 2).apply();
                navigateNext();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNext();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // A nonzero status means an answer is on record, so back moves forward instead of
        // returning to the previous screen; with 0 it behaves as a normal back press.
        if (App.consentStatus != 0) {
            navigateNext();
        } else {
            super.onBackPressed();
        }
    }

    private void navigateNext() {
        if (nextActivity != null && nextActivity.equals("main")) {
            final Intent it = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the current task, so the consent screen
            // is not left behind on the back stack.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        } else if (nextActivity != null && nextActivity.equals("login")) {
            final Intent it = new Intent(this, LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Passed on unchanged, even when null.
            it.putExtra("resumeLogin", resumeLogin);
            startActivity(it);
        } else {
            finish();
        }
    }
}
