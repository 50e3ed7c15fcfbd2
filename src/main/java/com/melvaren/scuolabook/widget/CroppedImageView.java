/*
 * Image view that scales its drawable to cover the whole view and pins it to the bottom edge,
 * cropping whatever overflows. The matrix is rebuilt in setFrame on each layout, before the
 * superclass applies the frame.
 */
package com.melvaren.scuolabook.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CroppedImageView extends ImageView {
    public CroppedImageView(Context context) {
        super(context);

        initView();
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public CroppedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        this.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // With no image yet there is nothing to scale; the next layout after one is set does it.
        if (this.getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }
        float vwidth = r - l;
        float vheight = b - t;
        float dwidth = this.getDrawable().getIntrinsicWidth();
        float dheight = this.getDrawable().getIntrinsicHeight();

        float scale = 1;
        // Scale only grows; an image already larger than the view in both directions stays at 1
        // and is cropped. Example: a 400x300 view and a 200x200 image give max(2, 1.5) = 2, so the
        // image becomes 400x400.
        if (vwidth > dwidth || vheight > dheight) {
            scale = Math.max(vwidth / dwidth, vheight / dheight);
        }
        dwidth *= scale;
        dheight *= scale;

        Matrix imageMatrix = this.getImageMatrix();
        imageMatrix.setScale(scale, scale, 0, 0);
        // Centres the image horizontally and aligns the bottom edges. In the example the x offset
        // is 0 and the y offset is 300 - 400 = -100, cropping 100 px from the top.
        imageMatrix.postTranslate((vwidth - dwidth) / 2, vheight - dheight);
        this.setImageMatrix(imageMatrix);

        return super.setFrame(l, t, r, b);
    }
}
