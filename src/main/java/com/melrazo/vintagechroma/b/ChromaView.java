/*
 * Color picker view: a preview swatch above one ChannelView per channel of the selected color
 * model, with an optional confirm/cancel bar. Every channel change gathers the channels from all
 * rows and has the color model evaluate them into currentColor. The swatch is then repainted. The
 * initial color sets each row's starting value, and construction fails if a row rejects it.
 */
package com.melrazo.vintagechroma.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melrazo.vintagechroma.IndicatorMode;
import com.melrazo.vintagechroma.R;
import com.melrazo.vintagechroma.a.Channel;
import com.melrazo.vintagechroma.a.ColorMode;

import java.util.ArrayList;
import java.util.List;

public final class ChromaView extends RelativeLayout {

    public static final ColorMode DEFAULT_COLOR_MODE = ColorMode.RGB;
    public static final IndicatorMode DEFAULT_INDICATOR_MODE = IndicatorMode.DECIMAL;

    private final ColorMode colorMode;
    /**
     * Starts as the initial color and is replaced on each channel change; setActionListener's
     * confirm reports the value at click time.
     */
    private int currentColor;

    private IndicatorMode indicatorMode;

    public ChromaView(int initialColor, ColorMode colorMode, IndicatorMode indicatorMode, Context context) {
        super(context);
        this.indicatorMode = indicatorMode;
        this.colorMode = colorMode;
        this.currentColor = initialColor;

        initView();
    }

    public final ColorMode getColorMode() {
        return colorMode;
    }

    public final int getCurrentColor() {
        return currentColor;
    }

    public final IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    private void initView() {
        inflate(getContext(), R.layout.chroma_view, this);
        setClipToPadding(false);
        final View colorView = findViewById(R.id.color_view);
        colorView.setBackgroundColor(currentColor);
        List<Channel> channels = colorMode.getColorModel().getChannels();
        final List<ChannelView> channelViews = new ArrayList<>();
        for (Channel channel : channels) {
            // Each ChannelView constructor can throw IllegalArgumentException when the initial
            // color gives a channel value outside its range.
            channelViews.add(new ChannelView(channel, currentColor, indicatorMode, getContext()));
        }
        ChannelView.ChannelChangeListener listener = new ChannelView.ChannelChangeListener() {
            @Override
            public void onChannelChanged() {
                // Rows are read in creation order, which matches the model's channel order, so
                // evaluateColor receives the channels in that order.
                List<Channel> channels = new ArrayList<>();
                for (ChannelView cView: channelViews) {
                    channels.add(cView.getChannel());
                }
                currentColor = colorMode.getColorModel().evaluateColor(channels);
                colorView.setBackgroundColor(currentColor);
            }
        };
        ViewGroup container = findViewById(R.id.channel_container);
        for (ChannelView channel : channelViews) {
            container.addView(channel);
            // The cast assumes channel_container is a LinearLayout, whose addView supplies
            // LinearLayout params; the margins apply on the next layout pass.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) channel.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.channel_view_margin_top);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.channel_view_margin_bottom);
            // Assigned only after every row exists, because the callback reads all of
            // channelViews.
            channel.listener = listener;
        }
    }

    /**
     * Requires a non-null listener. The button bar is made visible only here, and confirm sends
     * currentColor as it is at the time of the click.
     */
    public final void setActionListener(final ActionListener listener) {
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        Button positiveButton = buttonBar.findViewById(R.id.positive_button);
        Button negativeButton = buttonBar.findViewById(R.id.negative_button);
        buttonBar.setVisibility(VISIBLE);

        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(currentColor);
            }
        });

        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    public interface ActionListener {

        void onConfirm(int color);

        void onCancel();
    }
}
