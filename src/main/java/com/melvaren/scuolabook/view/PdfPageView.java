package com.melvaren.scuolabook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.scuolabook.callback.ImageLoadListener;
import com.melvaren.scuolabook.listener.ViewerListener;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.DocumentLoader;
import com.melvaren.scuolabook.network.PageRenderTask;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * The reader's page. It renders the current page, or the two-page spread holding it, through a
 * PageRenderTask and fits the bitmap in the view. Pages are 1-based, as in DocumentLoader.
 * A horizontal fling asks the ViewerListener to seek to the next or previous page, a tap toggles
 * the reader's seek bar (onToggleSeekBar), and a double tap zooms in (onZoomedIn) or back to fit.
 * Every render reports the page bounds to onScaleChanged, which is how the layers learn where the
 * page lies.
 */
public class PdfPageView extends View implements ImageLoadListener {

	/** Size limit for the rendered bitmap (PageRenderTask clamps larger sizes to it). */
	private static final int MAX_RENDER_SIZE = 2048;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	/** Minimum horizontal travel, in pixels, for a fling to turn the page. */
	private static final int SWIPE_MIN_DISTANCE = 50;

	private ViewerListener listener;
	private PdfReaderView.PageRenderListener renderListener;
	private DocumentLoader document;
	private int currentPage;
	/** The page the listener last heard about, through setup or onPageSelected. */
	private int reportedPage;
	private Bitmap pageBitmap;
	private PageRenderTask renderTask;
	private final BoundsBox pageRect = new BoundsBox();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float zoom = 1f;
	private float offsetX, offsetY;
	private GestureDetector gestureDetector;

	public PdfPageView(Context context) {
		super(context);
		init();
	}

	public PdfPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PdfPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		gestureDetector = new GestureDetector(getContext(), new PageGestureListener());
	}

	/**
	 * Binds the document and shows the given page; an invalid page shows page 1, which is then
	 * reported through onPageSelected once rendered.
	 */
	public void setup(ViewerListener listener, DocumentLoader document, int page) {
		this.listener = listener;
		this.document = document;
		this.reportedPage = page;
		this.currentPage = document.isValidPage(page) ? page : 1;
		render();
	}

	public void setPageRendererListener(PdfReaderView.PageRenderListener renderListener) {
		this.renderListener = renderListener;
	}

	/**
	 * True when the current page is shown in a two-page spread.
	 */
	public boolean getDisplayMode() {
		return document != null && document.getDocument() != null
				&& ViewUtils.isSpread(getContext(), currentPage, document.lastPageIndex() + 1);
	}

	/**
	 * The bounds of the shown page (or spread) in this view's coordinates.
	 */
	public BoundsBox getPageRect() {
		return pageRect;
	}

	/**
	 * Shows the given page at fit size; a page other than the last one reported goes to
	 * onPageSelected at once (e.g. after the seek bar), not when it is drawn, so drawing it does
	 * not undo what the reader did after moving (the back-to-page row). An invalid page is ignored.
	 */
	public void showPage(int page) {
		if (document == null || !document.isValidPage(page))
			return;
		currentPage = page;
		reportPage();
		zoom = 1f;
		offsetX = 0;
		offsetY = 0;
		render();
	}

	/**
	 * Renders the current page again, e.g. after the single/two-page setting changed. The old
	 * bitmap stays on screen until the new one arrives.
	 */
	public void redraw() {
		render();
	}

	private void render() {
		if (document == null || document.getDocument() == null || getWidth() == 0 || getHeight() == 0)
			return;
		if (renderTask != null)
			renderTask.cancel(false);
		renderTask = new PageRenderTask(getContext(), this, document, currentPage, MAX_RENDER_SIZE,
				getWidth(), getHeight());
		renderTask.execute();
	}

	/** Tells the listener about the current page unless it last heard about that page. */
	private void reportPage() {
		if (currentPage != reportedPage) {
			reportedPage = currentPage;
			listener.onPageSelected(currentPage);
		}
	}

	@Override
	public void onImageLoaded(int order, Bitmap bitmap) {
		// order is the 0-based index of the rendered page; a late result for another page is
		// dropped.
		if (order != currentPage - 1)
			return;
		pageBitmap = bitmap;
		updatePageRect();
		invalidate();
		reportPage();
		if (renderListener != null)
			renderListener.onPageRendered();
	}

	@Override
	public void onStatus(int status) {
		// Nothing was rendered (no size yet): the page on screen stays.
	}

	/**
	 * Fits the bitmap in the view, applies zoom and pan (kept inside the view), and tells the
	 * listener the new page bounds.
	 */
	private void updatePageRect() {
		if (pageBitmap == null)
			return;
		float fit = Math.min((float) getWidth() / pageBitmap.getWidth(),
				(float) getHeight() / pageBitmap.getHeight());
		int width = Math.round(pageBitmap.getWidth() * fit * zoom);
		int height = Math.round(pageBitmap.getHeight() * fit * zoom);
		offsetX = clampOffset(offsetX, width, getWidth());
		offsetY = clampOffset(offsetY, height, getHeight());
		pageRect.getBounds().set(0, 0, width, height);
		pageRect.centerHorizontally(getWidth());
		pageRect.centerVertically(getHeight());
		pageRect.shift(Math.round(offsetX), Math.round(offsetY));
		listener.onScaleChanged(pageRect, zoom);
	}

	/** A page smaller than the view stays centred; a larger one cannot leave a gap at its edges. */
	private static float clampOffset(float offset, int size, int viewSize) {
		float max = Math.max(0, (size - viewSize) / 2f);
		return Math.max(-max, Math.min(max, offset));
	}

	/**
	 * Asks the listener to move one screen forward or back: in a spread the next screen starts
	 * two pages after its left (even) page, the previous one ends just before it.
	 */
	private void seek(boolean forward) {
		int target;
		if (getDisplayMode()) {
			int left = currentPage % 2 == 0 ? currentPage : currentPage - 1;
			target = forward ? left + 2 : left - 1;
		} else {
			target = forward ? currentPage + 1 : currentPage - 1;
		}
		if (document.isValidPage(target))
			listener.onSeek(currentPage, target);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		render();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap != null)
			canvas.drawBitmap(pageBitmap, null, pageRect.getBounds(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null)
			return super.onTouchEvent(event);
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			listener.onToggleSeekBar();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (pageBitmap == null)
				return false;
			if (zoom == 1f) {
				// Zooms around the tapped point: it stays under the finger.
				int width = Math.round(pageRect.getWidth() * DOUBLE_TAP_ZOOM);
				int height = Math.round(pageRect.getHeight() * DOUBLE_TAP_ZOOM);
				float left = e.getX() - (e.getX() - pageRect.getLeft()) * DOUBLE_TAP_ZOOM;
				float top = e.getY() - (e.getY() - pageRect.getTop()) * DOUBLE_TAP_ZOOM;
				offsetX = left - (getWidth() - width) / 2f;
				offsetY = top - (getHeight() - height) / 2f;
				zoom = DOUBLE_TAP_ZOOM;
				updatePageRect();
				invalidate();
				listener.onZoomedIn();
			} else {
				zoom = 1f;
				offsetX = 0;
				offsetY = 0;
				updatePageRect();
				invalidate();
				listener.onToggleSeekBar();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At fit size the page does not move: a drag ends in a fling that turns it.
			if (zoom == 1f || pageBitmap == null)
				return false;
			offsetX -= distanceX;
			offsetY -= distanceY;
			updatePageRect();
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (zoom != 1f || e1 == null || document == null)
				return false;
			float dx = e2.getX() - e1.getX();
			if (Math.abs(velocityX) <= Math.abs(velocityY) || Math.abs(dx) < SWIPE_MIN_DISTANCE)
				return false;
			// A swipe to the left shows the next page.
			seek(dx < 0);
			return true;
		}
	}
}
