/*
 * Rectangle held as topLeft and bottomRight and confined to limits stored as minCorner and
 * maxCorner. Each single-edge resize moves one edge only if it stays within its limit and does not
 * reach the opposite edge; a rejected change is dropped, not clamped. move and expand shift each
 * axis only if the whole box stays strictly inside the limits. Every change goes through
 * setBounds, which reorders the corners.
 */
package com.melvaren.scuolabook.model;

import android.graphics.PointF;

public class SelectionBox {
    private PointF minCorner;
    private PointF maxCorner;
    private PointF topLeft;
    private PointF bottomRight;
    private float width;
    private float height;

    /**
     * The limits cover the whole area from (0,0) to (width,height). Both corners start at (0,0)
     * until setBounds is called.
     */
    public SelectionBox(float width, float height) {
        this.width = width;
        this.height = height;
        topLeft = new PointF();
        bottomRight = new PointF();
        minCorner = new PointF(0, 0);
        maxCorner = new PointF(width, height);
    }

    /**
     * The limits come from the BoundsBox, clamped to the area by setLimits.
     */
    public SelectionBox(BoundsBox limits, float width, float height) {
        this.width = width;
        this.height = height;
        topLeft = new PointF();
        bottomRight = new PointF();
        setLimits(limits);
    }

    public PointF getBottomRight() {
        return bottomRight;
    }

    /**
     * The new bottom must stay within the upper limit and above the top. With bottom at 100 and
     * the limit at 200, a distance of +50 gives 150, but +150 is ignored.
     */
    public void resizeBottom(float distance) {
        float newBottom = bottomRight.y + distance;
        if (newBottom <= maxCorner.y && newBottom > topLeft.y)
            setBounds(topLeft.x, topLeft.y, bottomRight.x, newBottom);
    }

    // Normalizes the two corners so that topLeft holds the smaller and bottomRight the larger coordinates
    public void setBounds(float left, float top, float right, float bottom) {
        PointF first = new PointF(left, top);
        PointF second = new PointF(right, bottom);
        if (first.x > second.x && first.y > second.y) {
            this.topLeft = second;
            this.bottomRight = first;
        } else if (first.y > second.y) {
            this.topLeft = new PointF(first.x, second.y);
            this.bottomRight = new PointF(second.x, first.y);
        } else if (first.x > second.x) {
            this.topLeft = new PointF(second.x, first.y);
            this.bottomRight = new PointF(first.x, second.y);
        } else {
            this.topLeft = first;
            this.bottomRight = second;
        }
    }

    /**
     * Clamps the BoundsBox passed in, so the caller's object is changed. Width and height are cast
     * to int: a height of 799.6 with a bottom of 900 gives a bottom of 799.
     */
    public void setLimits(BoundsBox limits) {
        if (limits.getTop() < 0)
            limits.setTop(0);
        if (limits.getLeft() < 0)
            limits.setLeft(0);
        if (limits.getBottom() > height)
            limits.setBottom((int) height);
        if (limits.getRight() > width)
            limits.setRight((int) width);
        this.minCorner = new PointF(limits.getLeft(), limits.getTop());
        maxCorner = new PointF(limits.getRight(), limits.getBottom());
    }

    public boolean isPointInside(float x, float y) {
        return topLeft.x < x && bottomRight.x > x && bottomRight.y < y;
    }

    public PointF getTopLeft() {
        return topLeft;
    }

    /**
     * The left edge may reach the lower limit exactly but must stay less than the right edge.
     */
    public void resizeLeft(float distance) {
        float newLeft = topLeft.x + distance;
        if (newLeft >= minCorner.x && newLeft < bottomRight.x)
            setBounds(newLeft, topLeft.y, bottomRight.x, bottomRight.y);
    }

    public boolean isRightOfAndAbove(float x, float y) {
        return topLeft.x > x && bottomRight.y < y;
    }

    public void resizeRight(float distance) {
        float newRight = bottomRight.x + distance;
        if (newRight <= maxCorner.x && newRight > topLeft.x)
            setBounds(topLeft.x, topLeft.y, newRight, bottomRight.y);
    }

    public boolean isBottomRightBefore(float x, float y) {
        return bottomRight.x < x && bottomRight.y < y;
    }

    public void resizeTop(float distance) {
        float newTop = topLeft.y + distance;
        if (newTop >= minCorner.y && newTop < bottomRight.y)
            setBounds(topLeft.x, newTop, bottomRight.x, bottomRight.y);
    }

    public boolean isLeftOfPoint(float x, float y) {
        return topLeft.y < y && bottomRight.y > y && topLeft.x > x;
    }

    /**
     * When f is above 1, each side grows by 4*f, so f = 2 gives 8. When f is 1 or less, the amount
     * is negative, so f = 0.5 shrinks each side by 2. Each axis changes only if both of its sides
     * stay strictly inside the limits.
     */
    public void expand(float f) {
        float amount = 4 * (f > 1 ? f : -f);
        float dX = topLeft.x - amount > minCorner.x && bottomRight.x + amount < maxCorner.x ?
                amount : 0;
        float dY = topLeft.y - amount > minCorner.y && bottomRight.y + amount < maxCorner.y ?
                amount : 0;
        setBounds(topLeft.x - dX, topLeft.y - dY, bottomRight.x + dX, bottomRight.y + dY);
    }

    public boolean isRightOfPoint(float x, float y) {
        return topLeft.y < y && bottomRight.y > y && bottomRight.x < x;
    }

    public boolean isBelowTopEdge(float x, float y) {
        return topLeft.x < x && bottomRight.x > x && topLeft.y > y;
    }

    public boolean isAfterTopLeft(float x, float y) {
        return topLeft.x > x && topLeft.y > y;
    }

    public boolean isBeforeBottomRight(float x, float y) {
        return bottomRight.x < x && topLeft.y > y;
    }

    /**
     * The two edges are resized independently, so one can move while the other's change is
     * rejected.
     */
    public void resizeBottomLeft(float dX, float dY) {
        resizeBottom(dY);
        resizeLeft(dX);
    }

    public void resizeBottomRight(float dX, float dY) {
        resizeBottom(dY);
        resizeRight(dX);
    }

    /**
     * Each axis moves only if the whole box stays strictly inside the limits; otherwise that axis
     * does not move at all. With left at 10 and a lower limit of 0, a dX of -10 is rejected
     * because 0 is not greater than 0.
     */
    public void move(float dX, float dY) {
        float oX = topLeft.x + dX > minCorner.x && bottomRight.x + dX < maxCorner.x ? dX : 0;
        float oY = topLeft.y + dY > minCorner.y && bottomRight.y + dY < maxCorner.y ? dY : 0;
        setBounds(topLeft.x + oX, topLeft.y + oY, bottomRight.x + oX, bottomRight.y + oY);
    }

    public void resizeTopLeft(float dX, float dY) {
        resizeTop(dY);
        resizeLeft(dX);
    }

    public void resizeTopRight(float dX, float dY) {
        resizeTop(dY);
        resizeRight(dX);
    }

    @Override
    public String toString() {
        return String.format("l:%.2f t:%.2f r:%.2f b:%.2f", topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }
}
