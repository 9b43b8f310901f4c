/*
 * Each constant carries a ColorModel. getChannels builds fresh channels whose extractors read a
 * colour apart, and evaluateColor joins the channels' progress values back into a colour. Only RGB
 * exists, with red, green and blue each ranging 0 to 255.
 */
package com.melrazo.vintagechroma.a;

import android.graphics.Color;

import com.melrazo.vintagechroma.R;

import java.util.Arrays;
import java.util.List;

/**
 * The colour models that the picker offers, each with its channels.
 */
public enum ColorMode {
    RGB(new ColorModel() {
        @Override
        public List<Channel> getChannels() {
            // Order matters, because evaluateColor reads index 0 as red, 1 as green and 2 as blue.
            return Arrays.asList(
                    new Channel(R.string.channel_red, 0, 255, new Channel.ColorExtractor() {
                        @Override
                        public int extract(int color) {
                            return Color.red(color);
                        }
                    }),
                    new Channel(R.string.channel_green, 0, 255, new Channel.ColorExtractor() {
                        @Override
                        public int extract(int color) {
                            return Color.green(color);
                        }
                    }),
                    new Channel(R.string.channel_blue, 0, 255, new Channel.ColorExtractor() {
                        @Override
                        public int extract(int color) {
                            return Color.blue(color);
                        }
                    }));
        }

        @Override
        public int evaluateColor(List<Channel> channels) {
            // Color.rgb sets alpha to full, so progress 255, 128, 0 gives 0xFFFF8000; the list
            // must hold at least three channels.
            return Color.rgb(channels.get(0).progress, channels.get(1).progress, channels.get(2).progress);
        }
    });

    private final ColorModel model;

    ColorMode(ColorModel model) {
        this.model = model;
    }

    public ColorModel getColorModel() {
        return model;
    }

    public interface ColorModel {
        /**
         * New channels on every call, so each picker holds its own values.
         */
        List<Channel> getChannels();

        int evaluateColor(List<Channel> channels);
    }
}
