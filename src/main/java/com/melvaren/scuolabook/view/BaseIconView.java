package com.melvaren.scuolabook.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import com.melvaren.scuolabook.storage.ViewUtils;

public abstract class BaseIconView extends LinearLayout {
    private Resources resources;
    /**
     * A zoom level of 1 means no zoom until setZoomLevel is called.
     */
    protected float zoomLevel = 1;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float leftRatio;
    private float topRatio;
    private float rightRatio;
    private float bottomRatio;
    private int page;

    /**
     * Constructor.
     *
     * @param context  context.
     */
    public BaseIconView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context      context.
     * @param leftRatio    left ratio, in percent of the page.
     * @param topRatio     top ratio, in percent of the page.
     * @param rightRatio   right ratio, in percent of the page.
     * @param bottomRatio  bottom ratio, in percent of the page.
     * @param page  the page the icon belongs to.
     */
    public BaseIconView(Context context, float leftRatio, float topRatio, float rightRatio, float bottomRatio, int page) {
        super(context);
        this.resources = context.getResources();
        this.leftRatio = leftRatio;
        this.topRatio = topRatio;
        this.rightRatio = rightRatio;
        this.bottomRatio = bottomRatio;
        this.page = page;
        // Red 1-pixel outline stroke.
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Load a bitmap from the resource.
     *
     * @param resId resource ID.
     * @return bitmap.
     */
    protected Bitmap loadBitmap(int resId) {
        // resources is set only by the ratio constructor, so this needs that constructor. The
        // resource must also be a bitmap drawable for the cast to succeed.
        BitmapDrawable drawable = (BitmapDrawable)resources.getDrawable(resId);
        return drawable.getBitmap();
    }

    /**
     * Compute width of this view.
     *
     * @return width in pixels.
     */
    protected abstract int computeWidth();

    /**
     * Compute height of this view.
     *
     * @return height in pixels.
     */
    protected abstract int computeHeight();

    public int getLeftOffset() {
        return 0;
    }

    public int getPage() {
        return page;
    }

    public int getTopOffset() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the subclass, and the parent's measure specs are ignored.
        setMeasuredDimension(computeWidth(), computeHeight());
    }

    /**
     * Set the parent rectangle (the page of the document).
     *
     * @param rect       page rectangle.
     * @param page       the page the icon belongs to.
     * @param pageCount  the number of pages of the book.
     */
    public void setParentRect(Rect rect, int page, int pageCount) {
        boolean doublePage = ViewUtils.isSpread(getContext(), page, pageCount);
        boolean leftPage = ViewUtils.isLeftPage(getContext(), page, pageCount);
        // Ratios are percentages of one page. On a double page the rect spans two pages, so one
        // percent is width/200. For example, a 2000 px double page rect gives 10 px per percent.
        float percentWidth = rect.width()/(100.0f * (doublePage ? 2 : 1));
        float percentHeight = rect.height()/100.0f;

        // On the right page of a spread, a full page width is added. With 10 px per percent and
        // leftRatio 25, left is 250 on a left page and 1250 on a right one.
        setLeft(Math.round(leftRatio*percentWidth) + (leftPage ? 0 : Math.round(100*percentWidth)));
        setTop(Math.round(topRatio*percentHeight));

        // A negative right or bottom ratio leaves that edge unchanged.
        if (rightRatio >= 0) {
            setRight(Math.round(rightRatio * percentWidth) + (!leftPage ? Math.round(100 * percentWidth) : 0));
        }

        if (bottomRatio >= 0) {
            setBottom(Math.round(bottomRatio * percentHeight));
        }
    }

    /**
     * Set the zoom level.
     *
     * @param zoomLevel the zoom factor.
     */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
