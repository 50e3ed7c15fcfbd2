/*
 * Vertical seek bar over 0 to 255 that shows and sets screen brightness. An ordinary SeekBar is
 * measured and sized with width and height swapped, then drawn rotated by -90 degrees so its track
 * runs upward, and touches are mapped from the vertical position by hand. The starting progress
 * comes from ViewUtils.getScreenBrightness.
 */
package com.melvaren.scuolabook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.melvaren.scuolabook.storage.ViewUtils;

public class BrightnessBarView extends SeekBar {
    public BrightnessBarView(Context context) {
        super(context);

        this.setMax(255);
        setProgress(getProgressBrightnessValue());

        resetBrightness();
    }

    public BrightnessBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        resetBrightness();
    }

    private void resetBrightness() {
        this.setMax(255);
        setProgress(getProgressBrightnessValue());
    }

    private int getProgressBrightnessValue() {
        // The float brightness is truncated, so 127.9 gives 127.
        return Float.valueOf(ViewUtils.getScreenBrightness()).intValue();
    }

    protected void onDraw(Canvas c) {
        // The rotation turns the bar's length upward and the translation by the view height brings
        // it back into view, so progress 0 sits at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The superclass measures a horizontal bar whose length is this view's height, and the
        // result is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing swapped sizes keeps the superclass's track sized along the rotated length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top maps to max and the bottom to 0. With max 255 and height 500, a touch at
                // y 100 gives 255 - 51 = 204. Touches outside the view are clamped by setProgress.
                int progress = getMax() - (int) (getMax() * ev.getY() / getHeight());
                setProgress(progress);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // While enabled, every event is consumed, including cancel.
        return true;
    }

    public void setBrightness(int value) {
        // A value of 0 is replaced by the current screen brightness.
        int v = (value == 0) ? getProgressBrightnessValue() : value;
        setProgress(v);
    }

    public void setMaximumBrightness() {
        setProgress(getMax());
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public void setMinimumBrightness() {
        setProgress(1);
    }
}
