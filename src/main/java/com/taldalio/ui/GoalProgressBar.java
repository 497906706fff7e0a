/*
 * The goal is given in the bar's own units through setGoal, which triggers a redraw. onDraw draws
 * the normal bar first, then draws the line over it across the padded height.
 */
package com.taldalio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a goal mark: a vertical line at the goal's place on the bar.
 */
public class GoalProgressBar extends ProgressBar {

    private final Paint goalPaint = new Paint();
    private int goal = 0;

    public GoalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        goalPaint.setColor(Color.WHITE);
        // The stroke is 3 density-independent pixels, converted to screen pixels.
        goalPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setGoal(int goal) {
        this.goal = goal;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getMax() > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // With padding 10, an inner width of 200, max 100 and goal 25, x is 10 + 200*25/100 =
            // 60.
            float x = getPaddingLeft() + width * goal / (float) getMax();
            canvas.drawLine(x, getPaddingTop(), x, getHeight() - getPaddingBottom(), goalPaint);
        }
    }
}
