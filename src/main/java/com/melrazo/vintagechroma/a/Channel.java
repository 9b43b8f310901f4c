/*
 * Mutable description of one picker channel: the name resource and range are fixed, while progress
 * holds the value the picker currently shows.
 */
package com.melrazo.vintagechroma.a;

/**
 * One colour channel: its label, its range, how it is read from a colour, and its current value.
 */
public final class Channel {
    public final int nameRes;
    public final int min;
    public final int max;
    public final ColorExtractor extractor;
    /**
     * Starts at 0, and evaluateColor reads it to rebuild the colour.
     */
    public int progress;

    public Channel(int nameRes, int min, int max, ColorExtractor extractor) {
        this.nameRes = nameRes;
        this.min = min;
        this.max = max;
        this.extractor = extractor;
    }

    public interface ColorExtractor {
        /**
         * Reads this channel's value out of a packed colour; the red channel gives 0x33 for
         * 0xFF336699.
         */
        int extract(int color);
    }
}
