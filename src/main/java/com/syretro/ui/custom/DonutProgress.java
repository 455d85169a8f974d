/*
 * Draws progress as a ring in place of the bar. The constructor takes the horizontal style and
 * drops its drawable, and the setters configure two stroke paints and the start angle. Each draw
 * paints the full unfinished circle first and then the finished arc over it. setProgress forces a
 * redraw so the ring follows each new value.
 */
package com.syretro.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ProgressBar;

/**
 * A ProgressBar drawn as a ring: the unfinished track all round, and over it the finished arc
 * from the starting angle, clockwise, for progress out of max.
 */
public class DonutProgress extends ProgressBar {
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * The finished arc begins at this angle in degrees. 0 is the three o'clock position and the
     * arc runs clockwise from it.
     */
    private int startingDegree = 0;

    public DonutProgress(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setProgressDrawable(null);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
    }

    public void setFinishedStrokeWidth(int width) {
        finishedPaint.setStrokeWidth(width);
    }

    public void setUnfinishedStrokeWidth(int width) {
        unfinishedPaint.setStrokeWidth(width);
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
    }

    public void setStartingDegree(int degree) {
        startingDegree = degree;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Insetting by half the wider stroke keeps the whole stroke inside the view. With widths
        // 10 and 6, the ring's bounds start 5 pixels in from each edge.
        float inset = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth()) / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // A progress of 25 out of 100 sweeps 90 degrees. A max of zero or less draws no finished
        // arc rather than dividing by it.
        float sweep = getMax() > 0 ? 360f * getProgress() / getMax() : 0;
        canvas.drawArc(ring, startingDegree, sweep, false, finishedPaint);
    }
}
