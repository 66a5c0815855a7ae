package com.github.mikephil.charting.highlight;

// Stand-in for MPAndroidChart's Highlight: a selected value (for a pie, x is the slice's index).
public class Highlight {
    private final float x;
    private final float y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
