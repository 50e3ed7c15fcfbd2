package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;

/**
 * Class used to hold on to and manage Bitmaps.
 */
public class BitmapHolder
{
    private Bitmap bm;

    public BitmapHolder()
    {
        bm = null;
    }

    /**
     * Return our Bitmap (possibly null).
     */
    public synchronized Bitmap getBm()
    {
        return bm;
    }

    /**
     * Set the stored Bitmap. Old Bitmap will be recycled if not the same as
     * the one now being stored.
     */
    public synchronized void setBm(Bitmap bm)
    {
        if (this.bm != null && this.bm != bm && !this.bm.isRecycled()) {
            this.bm.recycle();
            this.bm = null;
        }
        this.bm = bm;
    }

    /**
     * Forgets the bitmap without recycling it, so the caller becomes responsible for it.
     */
    public synchronized void drop() {
        bm = null;
    }
}
