package com.ixlenor.listok.utils.g;

import android.view.animation.Interpolator;

/**
 * Sine interpolator that swings back and forth a fixed number of cycles.
 */
public final class CycleInterpolator implements Interpolator {

    private final int cycles;

    public CycleInterpolator() {
        this.cycles = 3;
    }

    @Override
    public float getInterpolation(float t) {
        // Three full sine cycles: t = 0.25 gives -1, and t = 1 returns to 0.
        return (float) Math.sin(2 * Math.PI * (cycles * t));
    }
}
