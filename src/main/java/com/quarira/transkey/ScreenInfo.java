/*
 * Caches a context's display metrics. attach must come before measure, which reads the metrics.
 * Until measure runs, the getters return zeros, and scale returns 1.
 */
package com.quarira.transkey;

import android.content.Context;
import android.util.DisplayMetrics;

/** The display's size and density. */
public class ScreenInfo {
    private Context context;
    public int width, height;
    /** dots per inch */
    public int density;
    /** the density in half steps of mdpi (mdpi 2, hdpi 3, xhdpi 4, ...) */
    public int densityLevel;
    private float scale = 1;

    public static String decode(String s) {
        return s;
    }

    public void attach(Context context) {
        this.context = context;
    }

    public void measure() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        density = dm.densityDpi;
        scale = dm.density;
        // Twice the density, rounded: hdpi density 1.5 gives 3, and 3.0 gives 6.
        densityLevel = Math.round(dm.density * 2);
    }

    public int getDensity() {
        return density;
    }

    public float getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public float getAspectRatio() {
        // Height over width: 1920 by 1080 gives about 1.78.
        return (float) height / width;
    }

    public boolean isPortrait() {
        // A square display counts as portrait.
        return height >= width;
    }
}
