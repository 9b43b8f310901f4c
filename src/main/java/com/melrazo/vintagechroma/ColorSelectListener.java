/*
 * Called at most once per confirm, before the dialog closes, with the colour as an int; a cancel
 * never calls it.
 */
package com.melrazo.vintagechroma;

/**
 * Gets the colour that the user confirmed in a ChromaDialog.
 */
public interface ColorSelectListener {
    void onColorSelected(int color);
}
