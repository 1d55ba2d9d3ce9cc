/*
 * Draws one filled, anti-aliased circle centred in the view's padded area, with a radius of half
 * the shorter padded side. The colour starts as black in every constructor, and setColor stores a
 * new one and invalidates so the next onDraw paints with it.
 */
package com.weldador.alpha;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private Paint mPaint;
    private int color = 0;

    public CircleView(Context context) {
        super(context);
        color = Color.BLACK;
        init();
    }

    public CircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = Color.BLACK;
        init();
    }

    public CircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        color = Color.BLACK;
        init();
    }


    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half of the content width and height. For example, width 200 with padding 10 left and 30
        // right gives 80, so the centre x is 10 + 80 = 90; height 100 with no vertical padding
        // gives 50, and the radius is min(80, 50) = 50.
        double paddingHorizontal = (getWidth() - getPaddingLeft() - getPaddingRight()) * 0.5;
        double paddingVertical = (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.5;
        int xCenter = (int) (getPaddingLeft() + paddingHorizontal);
        int yCenter = (int) (getPaddingTop() + paddingVertical);
        int radius = (int) Math.min(paddingHorizontal, paddingVertical);

        mPaint.setColor(color);
        canvas.drawCircle(xCenter, yCenter, radius, mPaint);
    }
}
