package com.github.stkent.amplify.tracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.github.stkent.amplify.feedback.IFeedbackCollector;
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;
import com.github.stkent.amplify.tracking.interfaces.IEnvironmentBasedRule;
import com.github.stkent.amplify.tracking.interfaces.IEvent;
import com.github.stkent.amplify.tracking.interfaces.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for amplify, which no registry here serves: decides whether the rating prompt may show.
 * It shows when every environment rule holds, the app was updated and last crashed long enough
 * ago, the user has not rated yet, and any "no" or critical answer came from an older version.
 * What the user answered is kept in the "amplify" preferences.
 */
public final class Amplify implements IEventListener {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static Amplify sharedInstance;

    private final Application app;
    private final SharedPreferences prefs;
    private final List<IEnvironmentBasedRule> environmentRules = new ArrayList<>();
    private final List<IEvent> versionChangeEvents = new ArrayList<>();
    private IFeedbackCollector[] positiveCollectors;
    private IFeedbackCollector[] criticalCollectors;
    private int cooldownDays;
    private IEvent maximumOnceEvent;

    private Amplify(Application app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("amplify", Context.MODE_PRIVATE);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashRecorder)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(previous));
        }
    }

    public static Amplify initSharedInstance(Application app) {
        sharedInstance = new Amplify(app);
        return sharedInstance;
    }

    public static Amplify getSharedInstance() {
        if (sharedInstance == null) throw new IllegalStateException("Amplify is not initialized.");
        return sharedInstance;
    }

    public Amplify setPositiveFeedbackCollectors(IFeedbackCollector... collectors) {
        positiveCollectors = collectors;
        return this;
    }

    public Amplify setCriticalFeedbackCollectors(IFeedbackCollector... collectors) {
        criticalCollectors = collectors;
        return this;
    }

    public IFeedbackCollector[] getPositiveFeedbackCollectors() {
        return positiveCollectors;
    }

    public IFeedbackCollector[] getCriticalFeedbackCollectors() {
        return criticalCollectors;
    }

    public Amplify addEnvironmentBasedRule(IEnvironmentBasedRule rule) {
        environmentRules.add(rule);
        return this;
    }

    /** A week after an update or a crash; once rated, never again; a "no" waits for a new version. */
    public Amplify applyAllDefaultRules() {
        cooldownDays = 7;
        maximumOnceEvent = PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK;
        versionChangeEvents.add(PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK);
        versionChangeEvents.add(PromptInteractionEvent.USER_DECLINED_CRITICAL_FEEDBACK);
        versionChangeEvents.add(PromptInteractionEvent.USER_DECLINED_POSITIVE_FEEDBACK);
        return addEnvironmentBasedRule(new com.github.stkent.amplify.tracking.rules.GooglePlayStoreRule());
    }

    public void promptIfReady(DefaultLayoutPromptView promptView) {
        if (positiveCollectors == null || criticalCollectors == null) {
            throw new IllegalStateException("Must finish configuration before attempting to prompt.");
        }
        if (shouldPrompt()) promptView.getPresenter().start();
    }

    private boolean shouldPrompt() {
        for (IEnvironmentBasedRule rule : environmentRules) {
            if (!rule.shouldAllowFeedbackPrompt(app)) return false;
        }
        long now = System.currentTimeMillis();
        long cooldown = cooldownDays * DAY_MS;
        PackageInfo info = packageInfo();
        if (info != null && now - info.lastUpdateTime < cooldown) return false;
        if (prefs.contains("last_crash") && now - prefs.getLong("last_crash", 0) < cooldown) return false;
        if (maximumOnceEvent != null && prefs.getInt("count_" + maximumOnceEvent.getTrackingKey(), 0) >= 1) return false;
        String version = info == null ? null : info.versionName;
        for (IEvent event : versionChangeEvents) {
            String last = prefs.getString("version_" + event.getTrackingKey(), null);
            if (last != null && last.equals(version)) return false;
        }
        return true;
    }

    private PackageInfo packageInfo() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void notifyEventTriggered(IEvent event) {
        String key = event.getTrackingKey();
        PackageInfo info = packageInfo();
        prefs.edit()
                .putInt("count_" + key, prefs.getInt("count_" + key, 0) + 1)
                .putString("version_" + key, info == null ? null : info.versionName)
                .apply();
    }

    /** Notes the time of an uncaught exception, then hands it on. */
    private final class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashRecorder(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            prefs.edit().putLong("last_crash", System.currentTimeMillis()).commit();
            if (next != null) next.uncaughtException(thread, error);
        }
    }
}
