/*
 * Renders one document page, or a pair of facing pages, into a bitmap on a background thread and
 * hands it to an ImageLoadListener. The constructor asks ViewUtils.isSpread whether to draw a
 * single page or a spread and halves the width for spreads. doInBackground picks a render size
 * within maxSize and skips rendering when the cached size already covers it. renderPage draws the
 * page or both pages, joins them with mergeSideBySide, and onPostExecute delivers the bitmap or
 * reports the status when nothing was rendered.
 */
package com.melvaren.scuolabook.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.melvaren.scuolabook.callback.ImageLoadListener;
import com.melvaren.scuolabook.model.DocumentLoader;
import com.melvaren.scuolabook.storage.ViewUtils;

public class PageRenderTask extends AsyncTask<Void, Void, Bitmap> {
    private ImageLoadListener callback;
	private DocumentLoader pageSource;
    private int maxSize;
	private int pageIndex;
    private int width;
	private int height;
    /**
     * Size of the last rendered image, with spreads counted at full width; both stay 0 until
     * renderPage has run.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private boolean singlePage = false;

    /**
	 * Costruttore
	 *  @param context
	 * @param pdfPageView
	 * @param pdfDocument
	 * @param pageIndex
	 * @param maxSize
	 * @param width
	 * @param height
	 */
	public PageRenderTask(Context context, ImageLoadListener pdfPageView, DocumentLoader pdfDocument,
			int pageIndex, int maxSize, int width, int height) {
		callback = pdfPageView;
		pageSource = pdfDocument;
        this.maxSize = maxSize;
		// Stored zero-based, while isSpread below receives the one-based number and the page
		// count.
		this.pageIndex = pageIndex - 1;
        singlePage = !ViewUtils.isSpread(context, pageIndex, pageSource.lastPageIndex() + 1);
        // In a spread each page gets half the width, so the joined image matches the requested
        // width.
        this.width = singlePage ? width : width / 2;
		this.height = height;
	}
	
	private synchronized Bitmap renderPage(int width, int height) {
        Bitmap currentImage;
        if (singlePage) {
            currentImage = pageSource.getDocument().drawPageBmp(pageIndex, width, height, 0, 0, width, height);
        } else {
            // The left page of a spread has an odd zero-based index: index 5 draws pages 5 and 6,
            // index 4 draws 3 and 4.
            int leftIndex = pageIndex%2 != 0 ? pageIndex : pageIndex-1;
            Bitmap leftImage = pageSource.getDocument().drawPageBmp(leftIndex, width, height, 0, 0, width, height);
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Bitmap rightImage = pageSource.getDocument().drawPageBmp(leftIndex+1, width, height, 0, 0, width, height);
            currentImage = mergeSideBySide(leftImage, rightImage);
        }
        // The cached width is recorded at full spread width, e.g. a 600-wide render per page is
        // stored as 1200.
        cachedWidth = singlePage ? width : width * 2;
        cachedHeight = height;
        return currentImage;
	}

    /**
     * Affianca due bitmap portandole alla stessa altezza
     */
    public static Bitmap mergeSideBySide(Bitmap left, Bitmap right) {
        Bitmap outBitmap = null;

        // The shorter bitmap is scaled to the taller one's height with its ratio kept, e.g. a left
        // 100x200 beside a right 100x400 becomes 200x400.
        if(left.getHeight() < right.getHeight())
        {
            float ratio = Integer.valueOf(right.getHeight()).floatValue() / Integer.valueOf(left.getHeight()).floatValue();
            left = Bitmap.createScaledBitmap(left, Float.valueOf(left.getWidth()*ratio).intValue(), right.getHeight(), false);
        }
        else if(left.getHeight() > right.getHeight())
        {
            float ratio = Integer.valueOf(left.getHeight()).floatValue() / Integer.valueOf(right.getHeight()).floatValue();
            right = Bitmap.createScaledBitmap(right, Float.valueOf(right.getWidth()*ratio).intValue(), left.getHeight(), false);
        }

        // The canvas is twice the wider bitmap's width, and the right bitmap starts at the left
        // one's width, e.g. widths 200 and 100 give a 400-wide canvas with the right image at
        // x=200.
        int width = left.getWidth() > right.getWidth() ?  left.getWidth() + left.getWidth() : right.getWidth() + right.getWidth();
        outBitmap = Bitmap.createBitmap(width, left.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(left, 0f, 0f, null);
        canvas.drawBitmap(right, left.getWidth(), 0f, null);
        return outBitmap;
    }
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// maxSize is the size limit here. Smaller sizes render as asked unless the cached
		// size already covers them. Larger sizes are clamped on the long side with the ratio kept,
		// e.g. limit 2000 and 3000x1500 give 2000x1000.
		if (width > 0 && width < maxSize &&
				height > 0 && height < maxSize) {
            // Nothing is rendered when a previous render at least this large is already cached.
            if (width <= cachedWidth &&
                    height <= cachedHeight)
                return null;
            return renderPage(width, height);
        } else if (width > 0 && height > 0 &&
                width < maxSize &&
                height < maxSize) {
            return null;
        } else if (width > 0 && height > 0) {
            int w, h;
            float ratio = (float)width / height;
            // The tests above use strict less-than, so a side equal to maxSize is clamped too.
            // Equal sides take the else branch and become maxSize square, and a portrait 1000x3000
            // with limit 2000 gives 666x2000.
            if (width > height) {
                w = maxSize;
                h = (int)(w / ratio);
            } else {
                h = maxSize;
                w = (int)(h * ratio);
            }
            if (w <= cachedWidth &&
                    h <= cachedHeight)
                return null;
            return renderPage(w, h);
		} else
			return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// Both callbacks receive the zero-based page index.
		if (result != null) {
            callback.onImageLoaded(pageIndex, result);
		} else {
            callback.onStatus(pageIndex);
        }
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
