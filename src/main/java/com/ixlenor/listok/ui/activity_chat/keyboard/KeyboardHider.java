/*
 * Watches for the soft keyboard to open and close around the text fields under a root view, and
 * clears focus from the field once the layout is back to its old height. Each EditText found at
 * construction gets this object as its focus listener. On the first focus of a cycle,
 * onFocusChange records the root's bottom edge in keyboardTop and wakes HideThread through
 * awaitingHide under the thread's monitor. The thread waits for the bottom edge to move and calls
 * the settle callback. It then polls until the edge returns to keyboardTop and posts message 0,
 * which the handler turns into clearFocus on focusedView.
 */
package com.ixlenor.listok.ui.activity_chat.keyboard;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KeyboardHider implements View.OnFocusChangeListener {

    private ViewGroup rootView;
    private InputMethodManager inputManager;
    private int[] location;
    /**
     * Root bottom edge in screen pixels, recorded at the first focus of a cycle; the hide thread
     * compares every later reading against it.
     */
    private int keyboardTop;
    private List<EditText> editTexts;
    public HideThread hideThread;
    /**
     * True from a focus until the thread has seen the layout return; while it is true, further
     * focus changes only replace focusedView.
     */
    private volatile boolean awaitingHide;
    private View focusedView;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so this
     * object must be built on a thread that has one; clearFocus then runs there rather than on the
     * hide thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // clear focus from last focused view
                    if (focusedView != null) {
                        focusedView.clearFocus();
                        focusedView = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The hide thread starts here, so hideThread.callback must be set before any collected field
     * gains focus, because run calls onSettled without a null check.
     */
    public KeyboardHider(ViewGroup rootView, InputMethodManager inputManager) {
        this.rootView = rootView;
        this.rootView.setFocusable(true);
        this.rootView.setFocusableInTouchMode(true);
        collectEditTexts(this.rootView);
        this.inputManager = inputManager;
        location = new int[2];
        awaitingHide = false;
        hideThread = new HideThread();
        hideThread.start();
    }

    /**
     * Screen y of the root's top plus its height gives its bottom edge; the location array is
     * reused on every call.
     */
    private int getBottomOnScreen() {
        rootView.getLocationOnScreen(location);
        return location[1] + rootView.getHeight();
    }

    /**
     * Depth-first walk; only EditTexts present at construction are listened to, and fields added
     * later are not.
     */
    private void collectEditTexts(ViewGroup group) {
        if (editTexts == null) {
            editTexts = new ArrayList<>();
        }
        int children = group.getChildCount();
        for (int i = 0; i <= children - 1; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectEditTexts((ViewGroup) child);
            }
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setOnFocusChangeListener(this);
                editText.setCursorVisible(true);
                editTexts.add(editText);
            }
        }
    }

    public interface SettleListener {
        void onSettled();
    }

    public final class HideThread extends Thread {
        /**
         * Clearing it ends run, but a thread parked in the untimed wait only sees the change after
         * a notify on this thread's monitor.
         */
        public AtomicBoolean running;
        public SettleListener callback;

        public HideThread() {
            super();
            running = new AtomicBoolean(true);
        }

        @Override
        public final void run() {
            int newBottom;
            while (running.get()) {
                // wait until a field gains focus
                synchronized (this) {
                    try {
                        // awaitingHide, set under this lock before the notify, keeps a focus that
                        // comes while the thread is not parked here.
                        while (!awaitingHide && running.get()) this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // wait for the layout bottom to change
                while ((newBottom = getBottomOnScreen()) == keyboardTop
                        && running.get()) {
                    // busy wait
                }
                // Example: keyboardTop 1920, keyboard opens and the bottom reads 1200, so the spin
                // above ends and onSettled fires; the next loop is skipped since 1200 < 1920;
                // polling then runs every 500 ms until the bottom reads 1920 again.
                if (running.get()) {
                    callback.onSettled();
                }
                // Runs only if the first change made the bottom larger; it spins until the bottom
                // drops below keyboardTop.
                while (newBottom >= keyboardTop && running.get()) {
                    newBottom = getBottomOnScreen();
                }
                // poll until the layout bottom is back where it was on focus
                while (newBottom != keyboardTop && running.get()) {
                    synchronized (this) {
                        try {
                            this.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    newBottom = getBottomOnScreen();
                }
                // awaitingHide is cleared before posting, so the next focus records a fresh
                // keyboardTop and starts a new cycle.
                if (running.get()) {
                    if (awaitingHide
                            && running.get()) {
                        awaitingHide = false;
                    }
                    if (running.get()) {
                        handler.obtainMessage(0).sendToTarget();
                    }
                }
            }
        }
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            focusedView = v;
            // Setting the flag inside the monitor before notify lets a thread that is not yet
            // waiting still see it when it checks the flag, so the wake-up is not lost.
            if (!awaitingHide) {
                keyboardTop = getBottomOnScreen();
                synchronized (hideThread) {
                    awaitingHide = true;
                    hideThread.notify();
                }
            }
        }
    }
}
