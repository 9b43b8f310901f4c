/*
 * The two display choices passed through ChromaDialog's arguments to the ChromaView.
 */
package com.melrazo.vintagechroma;

/**
 * How a channel's value is printed beside its seek bar.
 */
public enum IndicatorMode {
    DECIMAL, HEX
}
