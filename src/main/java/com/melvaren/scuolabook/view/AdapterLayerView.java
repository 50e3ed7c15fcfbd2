/*
 * Base for overlay layers that turn adapter items into icon views positioned over a page.
 * setAdapter and setPageBounds only store state and request a layout. onLayout does the work once
 * both the adapter and pageLayout are set, then delegates placement to layoutChildren, which
 * subclasses can override. Taps resolve through findChildAt and performClickAt into AdapterView
 * item clicks. The book constructor registers the layer itself as the item click listener.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BoundsBox;

/**
 * Places adapter items as icon children over the page area given by setPageBounds. Children are
 * rebuilt from the adapter on every layout pass.
 */
public abstract class AdapterLayerView<T extends BaseAdapter> extends AdapterView<T> implements
		PlayerControl, AdapterView.OnItemClickListener {

	protected BoundsBox pageLayout;
	protected T adapter;
	protected float zoom = 1.0f;
	protected BookEntry book;

	public AdapterLayerView(Context context) {
		super(context);
	}

	/**
	 * Runs setup from inside this constructor. A subclass's setup therefore executes before that
	 * subclass's field initializers and constructor body, and cannot rely on them. The
	 * context-only constructor sets no book or listener and does not call setup.
	 */
	public AdapterLayerView(Context context, BookEntry book) {
		super(context);
		this.book = book;
		setOnItemClickListener(this);
		setup();
	}

	protected abstract void setup();

	/**
	 * Children without layout params get WRAP_CONTENT. addViewInLayout adds a child without
	 * requesting another layout, which matters because this is called from onLayout. Measuring
	 * with no constraint gives the natural size that layoutChildren scales.
	 */
	private void addChildView(View child, int index) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		child.setDrawingCacheEnabled(true);
		addViewInLayout(child, index, params, true);
		child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public void setPageBounds(BoundsBox pageLayout, float zoom) {
		this.zoom = zoom;
		this.pageLayout = pageLayout;
		requestLayout();
	}

	protected boolean performClickAt(int x, int y) {
		// The child index doubles as adapter position and item id lookup. This holds because
		// onLayout adds children in adapter order.
		int position = findChildAt(x, y);
		if (position != INVALID_POSITION) {
			performItemClick(getChildAt(position), position, adapter.getItemId(position));
			return true;
		}

		return false;
	}

	/**
	 * Scans children in order and returns the first one whose hit rectangle contains the point, so
	 * the earliest-added icon wins where icons overlap.
	 */
	protected int findChildAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			Rect childRect = new Rect();
			getChildAt(i).getHitRect(childRect);
			if (childRect.contains(x, y)) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * Only the offsets are multiplied by zoom, because multiplication binds before addition. For
	 * example, page left 100, child left 0, left offset 20 and zoom 1.5 give left 130. A measured
	 * width of 40 gives width 60.
	 */
	protected void layoutChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			BaseIconView child = (BaseIconView) getChildAt(i);

			child.setZoomLevel(zoom);
			child.setParentRect(pageLayout.getBounds(), child.getPage(), book.getNumberOfPages());

			int width = (int) Math.floor(child.getMeasuredWidth() * zoom);
			int height = (int) Math.floor(child.getMeasuredHeight() * zoom);
			int left = (int) Math.floor(pageLayout.getLeft() + child.getLeft() + child.getLeftOffset()
					* zoom);
			int top = (int) Math.floor(pageLayout.getTop() + child.getTop() + child.getTopOffset()
					* zoom);

			child.layout(left, top, left + width, top + height);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Children with a drawing cache draw straight onto this canvas without the usual
		// translation to the child's position. Returning false reports that no invalidate was
		// issued.
		if (child.getDrawingCache() != null) {
			canvas.save();
			child.draw(canvas);
			canvas.restore();
			return false;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public T getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (adapter == null) {
			return;
		}

		if (pageLayout == null) {
			return;
		}

		// Every layout pass discards all children and recreates them from getView with no view to
		// reuse.
		removeAllViewsInLayout();

		// Same as i < getCount(). An empty adapter leaves no children.
		for (int i = 0; i <= (adapter.getCount() - 1); i++) {
			View child = adapter.getView(i, null, this);
			addChildView(child, -1);
		}

		layoutChildren();
		invalidate();
	}

	@Override
	public void setAdapter(T adapter) {
		// Existing children are cleared here. The new adapter's views appear on the next layout
		// pass.
		this.adapter = adapter;
		removeAllViewsInLayout();
		requestLayout();
	}

}
