/*
 * Draws a hue ring from a sweep gradient around a filled disc that shows the current color, and
 * lets the user pick a color by touching the ring. The touch angle around the center becomes a
 * 0..1 fraction. interpColor blends the two nearest gradient stops for that fraction, and the
 * result becomes the disc's paint color, which getColor reads back. Sizes are converted from dp in
 * the constructor into static fields that every instance shares.
 */
package com.raldavex.moneywise_free.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raldavex.moneywise_free.util.Util;

public class ColorPickerView extends View {
    /**
     * Seven stops with red at both ends, so the ring has no seam where the sweep wraps around;
     * interpColor blends between these same stops.
     */
    private final int[] mColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
            0xFFFFFF00, 0xFFFF0000
    };
    private Paint mPaint;
    private Paint mCenterPaint;
    private static int CENTER_X;
    private static int CENTER_Y;
    private static int CENTER_RADIUS;
    private static int STROKE_WIDTH;
    private static final float PI = 3.1415925f;

    public ColorPickerView(final Context ctx, final AttributeSet attributeSet)
    {
        super(ctx, attributeSet);
        final Shader s = new SweepGradient(0, 0, mColors, null);

        CENTER_X = Util.dpToPx(ctx, 100);
        CENTER_Y = Util.dpToPx(ctx, 100);
        CENTER_RADIUS = Util.dpToPx(ctx, 30);
        STROKE_WIDTH = Util.dpToPx(ctx, 40);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setStrokeWidth(5);
    }

    public void setColor(int color) {
        mCenterPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // rgb color wheel
        final float radius = CENTER_X - mPaint.getStrokeWidth()*0.5f;
        canvas.translate(CENTER_X, CENTER_X);
        // The radius is inset by half the stroke so the stroke's outer edge meets the view edge:
        // with a 100dp offset and a 40dp stroke, the ring spans 60dp to 100dp from the center,
        // leaving a gap around the 30dp disc.
        canvas.drawOval(new RectF(-radius, -radius, radius, radius), mPaint);

        // central (selected color)
        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Ignores the measure specs and always asks for a 200dp square, twice the center offsets.
        setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
    }

    /**
     * Linear blend rounded to the nearest int; a fraction of 0 gives start and 1 gives end.
     */
    private int ave(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }

    private int interpColor(int colors[], float unit)
    {
        if (unit <= 0) {
            return colors[0];
        }

        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // Scales onto the six segments between stops; the clamps above keep i + 1 inside the
        // array. For unit 0.25, p is 1.5, so i is 1 and a fraction of 0.5 blends magenta and blue
        // channel by channel into 0xFF8000FF.
        float p = unit * (colors.length - 1);

        int i = (int)p;
        p -= i;

        final int c0 = colors[i];
        final int c1 = colors[i + 1];
        final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        final int r = ave(Color.red(c0), Color.red(c1), p);
        final int g = ave(Color.green(c0), Color.green(c1), p);
        final int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        float x = event.getX() - CENTER_X;
        float y = event.getY() - CENTER_Y;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // atan2 gives -π..π measured clockwise from the right in screen coordinates, the
                // same way the gradient runs. Dividing by 2π and wrapping negatives gives 0..1, so
                // a touch straight below the center yields 0.25.
                float angle = (float)Math.atan2(y, x) / (PI*2);
                if (angle < 0) {
                    angle = angle + 1.0f;
                }
                int c = interpColor(mColors, angle);
                mCenterPaint.setColor(c);
                invalidate();
                break;
        }

        // Returning true for every event, including the down event, keeps move events arriving
        // during a drag.
        return true;
    }

    public int getColor()
    {
        return mCenterPaint.getColor();
    }
}
