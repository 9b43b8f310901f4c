package com.veldarix.android.sdk.dimens;

/**
 * DensityScaler
 *
 * This is a simple utility that scales pixels based on a pixel density.
 */
public final class DensityScaler {
    private final float density;

    /**
     * Create a new Density Scaler
     *
     * @param density Density
     */
    public DensityScaler(float density) {
        this.density = density;
    }

    /**
     * Scale Pixels
     *
     * Scaling pixels based on the density. This will only scale
     * if the value is greater than 0.
     *
     * @param px Number of units to scale
     * @return Scaled number of units, rounded to the nearest integer
     */
    public final int scale(int px) {
        if (px > 0) {
            // Adding 0.5 before truncating rounds to nearest for positive inputs, e.g. 3 px at
            // density 1.5 gives 4.5 + 0.5 = 5.
            return (int) ((px * density) + 0.5f);
        }

        // Zero and negative values are returned unchanged, without scaling.
        return px;
    }
}
