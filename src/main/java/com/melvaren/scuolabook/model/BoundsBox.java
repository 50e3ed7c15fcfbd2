package com.melvaren.scuolabook.model;

import android.graphics.Rect;

/**
 * Wrapper for Rect class that provides convenience methods for working with rectangles.
 */
public class BoundsBox {
	
	/**
	 * getBounds returns this live Rect, so edits made through it change the box.
	 */
	private final Rect bounds;
	
	public BoundsBox() {
		bounds = new Rect();
	}
	
	/**
	 * Gets the actual Rect object that this class wraps.
	 * 
	 * @return Rect
	 */
	public final Rect getBounds() {
		return bounds;
	}

	/**
	 * Gets the width of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getWidth(){
		return bounds.width();
	}

	/**
	 * Gets the height of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getHeight(){
		return bounds.height();
	}
	
	/**
	 * Gets the left side of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getLeft(){
		return bounds.left;
	}

	/**
	 * Gets the top of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getTop(){
		return bounds.top;
	}

	/**
	 * Gets the right side of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getRight(){
		return bounds.right;
	}

	/**
	 * Gets the bottom of the current rectangle.
	 * 
	 * @return int
	 */
	public final int getBottom(){
		return bounds.bottom;
	}
	
	/**
	 * Moves the top and left of the rectangle to (x, y).
	 * 
	 * @param x Integer
	 * @param y Integer
	 * 
	 * @see android.graphics.Rect#offsetTo
	 */
	public final void moveTo(int x, int y){
		// Moves the box without changing its width or height.
		bounds.offsetTo(x, y);
	}
	
	/**
	 * Shifts the left-most side of the rectangle to {@code left} without changing.
	 * the width or height.
	 * 
	 * @param left Integer
	 */
	public final void moveLeftTo(int left) {
		bounds.offsetTo(left, bounds.top);
	}
	
	/**
	 * Moves the top-most side of the rectangle to {@code top} without changing.
	 * the height or width.
	 * 
	 * @param top Integer
	 */
	public final void moveTopTo(int top) {
		bounds.offsetTo(bounds.left, top);
	}
	
	/**
	 * Moves the vertical plane of the rectangle so that it's in the center of
	 * a parent vertical plane (which is defined by a given height).
	 * 
	 * @param parentHeight The vertical plane height to use as a basis
	 * for recentering this rectangle.
	 */
	public void centerVertically(int parentHeight){
		// Integer division truncates toward zero. A parent of 101 with a height of 50 gives top
		// 25. A box taller than its parent goes above it: a parent of 40 with a height of 50 gives
		// top -5.
		moveTopTo((parentHeight - bounds.height())/2);
	}
	
	/**
	 * Moves the horizontal plane of the rectangle so that it's in the center of
	 * a parent horizontal plane (which is defined by a given width).
	 * 
	 * @param parentWidth Integer value of a width parent rectangle to use as a
	 * basis for recentering this rectangle.
	 */
	public void centerHorizontally(int parentWidth){
		// Same arithmetic as centerVertically: a parent of 101 with a width of 50 gives left 25.
		moveLeftTo((parentWidth - bounds.width())/2);
	}
	
	/**
	 * Shifts the current rectangle using the given (x, y) pixel offset.
	 * 
	 * @param dx Integer
	 * @param dy Integer
	 */
	public final void shift(int dx, int dy){
		bounds.offset(dx, dy);
	}

	/**
	 * Sets the left side of the current rectangle.
	 * 
	 * @param left Integer value
	 */
	public final void setLeft(int left) {
		// Moves only this edge, so the width changes. Use moveLeftTo to keep the size.
		bounds.left = left;
	}
	
	/**
	 * Sets the right side of the current rectangle.
	 * 
	 * @param right Integer value
	 */
	public final void setRight(int right) {
		bounds.right = right;
	}
	
	/**
	 * Sets the top of the current rectangle.
	 * 
	 * @param top Integer value
	 */
	public final void setTop(int top) {
		// Moves only the top edge, so calling this after setHeight changes the height again.
		bounds.top = top;
	}
	
	/**
	 * Sets the bottom of the current rectangle.
	 * 
	 * @param bottom Integer value
	 */
	public final void setBottom(int bottom) {
		bounds.bottom = bottom;
	}
	
	/**
	 * Sets the height of the current rectangle.
	 * 
	 * @param height Integer
	 */
	public final void setHeight(int height) {
		// The height is measured from the current top, so set the top first.
		bounds.bottom = bounds.top + height;
	}

	/**
	 * Sets the width of the current rectangle.
	 * 
	 * @param width Integer
	 */
	public final void setWidth(int width) {
		// The width is measured from the current left, so set the left first.
		bounds.right = bounds.left + width;
	}

	@Override
	public String toString(){
		return String.format("l: %d t:%d r:%d b:%d w:%d h:%d", getLeft(), getTop(), getRight(), getBottom(), getWidth(), getHeight());
	}
}
