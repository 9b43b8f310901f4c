/*
 * Builds one row of a color picker for a single channel: a label, a value indicator and a seek
 * bar. The constructor derives the channel's starting value from the current color and rejects a
 * value outside the channel's range. It then inflates the row and binds the seek bar. Each seek
 * bar change writes the value back into the shared Channel object and notifies the listener set by
 * the owning view. The listener is cleared when the row leaves the window.
 */
package com.melrazo.vintagechroma.b;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrazo.vintagechroma.IndicatorMode;
import com.melrazo.vintagechroma.R;
import com.melrazo.vintagechroma.a.Channel;

public final class ChannelView extends RelativeLayout {

    /**
     * Shared with the caller; its progress field is overwritten here and read by whoever evaluates
     * the color.
     */
    private final Channel channel;
    private final IndicatorMode indicatorMode;
    private Context context;
    /**
     * Package-private so the owning ChromaView can assign it after construction; it may be null,
     * in which case changes are not reported.
     */
    ChannelChangeListener listener;

    public ChannelView(final Channel channel, int currentColor, final IndicatorMode indicatorMode, Context context) {
        super(context);
        this.channel = channel;
        this.indicatorMode = indicatorMode;
        this.context = context;

        this.channel.progress = this.channel.extractor.extract(currentColor);

        // The derived value must lie within min..max inclusive. Otherwise construction fails before
        // any layout is inflated.
        if (this.channel.progress < this.channel.min || this.channel.progress > this.channel.max) {
            throw new IllegalArgumentException("Initial progress for channel: "
                    + this.channel.getClass().getSimpleName()
                    + " must be between "
                    + this.channel.min
                    + " and "
                    + this.channel.max
            );
        }

        // Inflates channel_row with this view as root, so parent is this view itself.
        View parent = inflate(this.context, R.layout.channel_row, this);

        ((TextView) parent.findViewById(R.id.label)).setText(this.context.getString(this.channel.nameRes));
        final TextView progressText = (TextView) parent.findViewById(R.id.progress_text);
        updateText(progressText, this.channel.progress);

        SeekBar seekBar = (SeekBar) parent.findViewById(R.id.seekbar);
        seekBar.setMax(this.channel.max);
        // Set before the change listener is attached, so the initial value triggers no callback.
        seekBar.setProgress(this.channel.progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Written back before notifying, so a listener that reads the channels sees the
                // new value.
                ChannelView.this.channel.progress = progress;
                updateText(progressText, progress);
                if (listener != null) {
                    listener.onChannelChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateText(TextView view, int progress) {
        // Hex values are not zero-padded: 255 shows as "ff" and 10 as "a".
        view.setText(indicatorMode == IndicatorMode.HEX
                ? Integer.toHexString(progress)
                : String.valueOf(progress));
    }

    public final Channel getChannel() {
        return this.channel;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cleared so that a detached row no longer calls back into its owner.
        listener = null;
    }

    public interface ChannelChangeListener {

        void onChannelChanged();
    }
}
