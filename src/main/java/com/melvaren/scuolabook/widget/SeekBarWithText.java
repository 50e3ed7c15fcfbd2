/*
 * Seek bar that can draw a slider bitmap with a text label at the top of the view, over the thumb.
 * setHelpText and setShowHelp store the label and the flag, then invalidate. After the normal bar
 * is drawn, onDraw places the bitmap at the thumb's position and centres the text on it. The
 * bitmap is decoded once in initPaint and copied as a mutable ARGB_8888 bitmap.
 */
package com.melvaren.scuolabook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.melvaren.scuolabook.R;

public class SeekBarWithText extends SeekBar {

    protected Paint paint;
    /**
     * Empty by default, so turning help on before setHelpText draws the bitmap with no text.
     */
    protected String helpText = "";
    Bitmap sliderBitmap;
    /**
     * Off by default; the bitmap and label are drawn only while it is true.
     */
    boolean showHelp;

    public SeekBarWithText(Context context) {
        super(context);
        initPaint();
    }

    public SeekBarWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SeekBarWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.BLACK);
        Resources r = getContext().getResources();
        // The seek_bar_text dimension, converted to whole pixels.
        paint.setTextSize(r.getDimensionPixelSize(R.dimen.seek_bar_text));

        Resources resources = getResources();

        sliderBitmap = BitmapFactory.decodeResource(resources, R.drawable.page_slider).copy(Bitmap.Config.ARGB_8888,
                true);

        if (this.isInEditMode()) {
            setHelpText("Pag 7");
        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        if (showHelp) {
            // Fraction of the range from 0 to 1; progress 25 of max 100 gives 0.25.
            float currentProgress = (float) getProgress() / (float) getMax();

            // The padding term goes from +paddingLeft at 0 to -paddingLeft at 1, matching the
            // thumb centre when both side paddings are equal. Example: width 400, padding 20,
            // bitmap 60 and fraction 0.25 give 100 - 30 + 20 - 10 = 80.
            float xpos = getWidth() * currentProgress - sliderBitmap.getWidth() / 2 + getPaddingLeft()
                    - getPaddingLeft() * 2 * currentProgress;

            canvas.drawBitmap(sliderBitmap, xpos, 0, paint);
            // Position the text (center) in canvas
            xpos += sliderBitmap.getWidth() / 2 - (int) paint.measureText(helpText) / 2;

            // drawText treats this y as the baseline, placed by half the bitmap height minus half
            // the text size.
            float ypos = sliderBitmap.getHeight() / 2 - paint.getTextSize() / 2;

            canvas.drawText(helpText, xpos, ypos, paint);
        }
        canvas.restore();

    }

    public void setHelpText(String value) {
        helpText = value;

        invalidate();
    }

    public void setShowHelp(boolean b) {
        showHelp = b;
        invalidate();
    }
}
