/*
 * Draws a gradient background with a stroked circle on top, whose color switches between blue and
 * red as the pressed state turns on and off.
 */
package com.syretro.ui.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

public class RoundBorderDrawable extends GradientDrawable {
    private static final int PADDING = 8;
    private static final int RING_THICKNESS = 20;
    private static final int NORMAL_COLOR = Color.BLUE;
    private static final int PRESSED_COLOR = Color.RED;
    private Paint mPaint = new Paint();

    public RoundBorderDrawable() {
        super();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(RING_THICKNESS);
        mPaint.setColor(NORMAL_COLOR);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean result = super.onStateChange(state);
        int color = NORMAL_COLOR;
        // Red when any entry is the pressed state. The repaint and the true return happen only
        // when the color actually changes.
        for (int i = 0; i < state.length; i++) {
            if (state[i] == android.R.attr.state_pressed)
                color = PRESSED_COLOR;
        }
        if (color != mPaint.getColor()) {
            mPaint.setColor(color);
            invalidateSelf();
            return true;
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Uses the canvas size, not the drawable bounds. The stroke is centred on the circle's
        // edge, so subtracting the thickness and the padding keeps the ring PADDING inside the
        // shorter side: on 100 by 80 the diameter is 80 - 20 - 16 = 44, the radius 22, and the
        // outer edge 32 from the centre, 8 short of 40.
        int diameter = Math.min(canvas.getWidth(), canvas.getHeight()) - RING_THICKNESS - 2 * PADDING;
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (int)(diameter/2), mPaint);
    }
}
