package com.github.stkent.amplify.prompt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.stkent.amplify.feedback.IFeedbackCollector;
import com.github.stkent.amplify.tracking.Amplify;
import com.github.stkent.amplify.tracking.PromptInteractionEvent;
import com.github.stkent.amplify.tracking.PromptViewEvent;
import com.github.stkent.amplify.tracking.interfaces.IEvent;
import com.github.stkent.amplify.tracking.interfaces.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (amplify is not served) for the rating prompt: asks whether the user enjoys the app,
 * then asks for a rating (yes) or for feedback (no), hands a "yes" to the feedback collectors,
 * and goes away after the second answer.
 */
public class DefaultLayoutPromptView extends FrameLayout {

    private final List<IEventListener> listeners = new ArrayList<>();
    private final TextView question;
    private final Button yes;
    private final Button no;

    /**
     * Built here from plain views with fixed English texts; the real view inflates its own
     * layouts, and their texts can be configured.
     */
    public DefaultLayoutPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        question = new TextView(context);
        yes = new Button(context);
        yes.setText("Yes");
        no = new Button(context);
        no.setText("No");
        layout.addView(question);
        layout.addView(yes);
        layout.addView(no);
        addView(layout);
        setVisibility(GONE);
    }

    public void addPromptEventListener(IEventListener listener) {
        listeners.add(listener);
    }

    public IPromptPresenter getPresenter() {
        return new IPromptPresenter() {
            @Override
            public void start() {
                setVisibility(VISIBLE);
                report(PromptViewEvent.PROMPT_SHOWN);
                ask("Enjoying " + getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()) + "?",
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ask("Would you mind rating it?", answer(PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK, true),
                                        answer(PromptInteractionEvent.USER_DECLINED_POSITIVE_FEEDBACK, true));
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ask("Would you mind giving us feedback?", answer(PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK, false),
                                        answer(PromptInteractionEvent.USER_DECLINED_CRITICAL_FEEDBACK, false));
                            }
                        });
            }
        };
    }

    private void ask(String text, OnClickListener onYes, OnClickListener onNo) {
        question.setText(text);
        yes.setOnClickListener(onYes);
        no.setOnClickListener(onNo);
    }

    private OnClickListener answer(final PromptInteractionEvent event, final boolean positive) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                report(event);
                if (event == PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK
                        || event == PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK) {
                    Amplify amplify = Amplify.getSharedInstance();
                    IFeedbackCollector[] collectors = positive
                            ? amplify.getPositiveFeedbackCollectors() : amplify.getCriticalFeedbackCollectors();
                    for (IFeedbackCollector collector : collectors) {
                        if (collector.collectFeedback((Activity) getContext())) break;
                    }
                }
                setVisibility(GONE);
                report(PromptViewEvent.PROMPT_DISMISSED);
            }
        };
    }

    private void report(IEvent event) {
        Amplify.getSharedInstance().notifyEventTriggered(event);
        for (IEventListener listener : new ArrayList<>(listeners)) listener.notifyEventTriggered(event);
    }
}
