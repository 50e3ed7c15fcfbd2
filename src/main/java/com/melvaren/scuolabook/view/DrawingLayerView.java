/*
 * Annotation layer drawn over a book page: strokes go into an offscreen bitmap that is scaled and
 * placed onto the page bounds. setPageBounds must come before setPage, which loads the page's
 * stored annotations, decodes them, and joins two halves side by side when the page is shown as a
 * spread. Menu callbacks pick the tool: onPageChanged sets an opaque pen, onPageScrolled a
 * translucent square-capped one, onPageSelected clears pixels. Touch handling maps screen points
 * to layer coordinates and builds each stroke; onMenuClosed turns drawing off and saves the
 * bitmap, split per half on a spread.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DrawingRepository;
import com.melvaren.scuolabook.menuview.listener.ClickListener;
import com.melvaren.scuolabook.menuview.listener.PageNavigationListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.network.PageRenderTask;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DrawingLayerView extends View implements PlayerControl, PageNavigationListener, ClickListener {
	/**
	 * Offscreen drawing surface in layer coordinates; layerCanvas draws into it and must be
	 * recreated whenever it is replaced.
	 */
	private Bitmap layerBitmap;
	private Canvas layerCanvas;
	private Path path;
	private Paint bitmapPaint;
	private Paint strokePaint;

	private ArrayList<DrawingAnnotation> layers;
	private BoundsBox pageBounds;

	private float lastX;
	private float lastY;
	private int alpha = 255;
	private int strokeWidth = 3;
	private boolean drawStraight = false;
	/**
	 * Page height divided by layer height, set in onDraw and used by onTouchEvent to turn screen
	 * points into layer points.
	 */
	private float scale = 1;
	private DrawingRepository layerStore;
	private BookEntry book;

	private int color;
	private int page;

	/**
	 * 0 ignores touches, 1 builds a path per stroke, 2 paints straight into the bitmap with a
	 * clearing paint.
	 */
	private int mode;

	/**
	 * Leaves the store, book, path and paints unset; only the three-argument constructor prepares
	 * the view for drawing.
	 */
	public DrawingLayerView(Context context) {
		super(context);
	}

	public DrawingLayerView(Context context, DrawingRepository layerStore, BookEntry book) {
		super(context);
			
		this.layerStore = layerStore;
		this.book = book;
		
		mode = 0;
		path = new Path();
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		color = context.getResources().getColor(R.color.blue);
		page = book.getLastReadPage();

		initStrokePaint();
	}

	// start new line
	private void startStroke(float x, float y) {
		
		// In clearing mode the dot is painted straight away; otherwise a new path starts and is
		// only committed in endStroke.
		if(mode == 2) {
			layerCanvas.drawPoint(x, y, strokePaint);
		} else {
			path.reset();
			path.moveTo(x, y);
	    }
		lastX = x;
		lastY = y;
	}

	private void continueStroke(float x, float y) {
		if(mode == 2) {
			layerCanvas.drawLine(lastX, lastY, x, y, strokePaint);
		} else {
			float dx = Math.abs(x - lastX);
	        float dy = Math.abs(y - lastY);
	        // Pins the end to the previous y, so every segment is horizontal.
	        if (drawStraight) y = lastY;
	        // Moves under 4 px on both axes are skipped and lastX and lastY stay put, so small
	        // moves add up until one passes the threshold.
	        if (dx >= 4 || dy >= 4) {
	            // Curves through the previous point to the midpoint. Example: last point (10, 10)
	            // and touch (20, 14) give a curve ending at (15, 12).
	            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	        } else {
	        	return;
	        }
		}
        lastX = x;
        lastY = y;
	}

	/**
	 * Makes a blank page-sized bitmap, stores its PNG bytes in the annotation at index, and
	 * returns it as the layer for that half.
	 */
	private Bitmap renderLayer(int index) {
		Bitmap bitmap = createLayerBitmap();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, output);
		layers.get(index).setData(output.toByteArray());
		return bitmap;
	}

	private Bitmap createLayerBitmap() {
		boolean dualPage = ViewUtils.isSpread(getContext(), page, book.getNumberOfPages());
		// On a spread each half is half the page width, so two halves joined give the full page
		// width.
		return Bitmap.createBitmap(pageBounds.getWidth() / (dualPage ? 2: 1), pageBounds.getHeight(), Bitmap.Config.ARGB_8888);
	}

	private void initStrokePaint() {
		strokePaint = new Paint(Paint.DITHER_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(color);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// alpha is set after the colour, so it overrides any alpha the colour carries.
		strokePaint.setAlpha(alpha);
		strokePaint.setStrokeWidth(strokeWidth);

		// Clears any clearing mode left from onPageSelected; callers that need one set it after
		// this.
		strokePaint.setXfermode(null);
	}
	
	private void endStroke() {
		// Clearing strokes were already painted into the bitmap as they moved, so there is no path
		// to commit.
		if(mode == 2)
			return;
        path.lineTo(lastX, lastY);
        // commit the path to our offscreen
        layerCanvas.drawPath(path, strokePaint);
        // kill this so we don't double draw
        path.reset();
    }

	// stores the layer; on a dual page each half is saved to its own annotation
	@Override
	public void onMenuClosed() {
		// Turns drawing off first, so later touches are ignored while the layer is saved.
		mode = 0;
		boolean dual = ViewUtils.isSpread(getContext(), page, book.getNumberOfPages());
		if(dual) {
			// Each half is half the layer width. A 1200 px layer gives 600 px halves, with the right
			// half starting at x=600.
			Bitmap part1 = Bitmap.createBitmap(layerBitmap, 0, 0, layerBitmap.getWidth()/2, layerBitmap.getHeight());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			part1.compress(Bitmap.CompressFormat.PNG, 80, output);
			// Left half goes to annotation 0 and right half to annotation 1, the same order
			// setPage uses when joining them.
			layers.get(0).setData(output.toByteArray());
			layerStore.saveDrawing(layers.get(0));
			Bitmap part2 = Bitmap.createBitmap(layerBitmap, layerBitmap.getWidth()/2, 0, layerBitmap.getWidth()/2, layerBitmap.getHeight());
			output = new ByteArrayOutputStream();
			part2.compress(Bitmap.CompressFormat.PNG, 80, output);
			layers.get(1).setData(output.toByteArray());
			layerStore.saveDrawing(layers.get(1));
			
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			layerBitmap.compress(Bitmap.CompressFormat.PNG, 80, output);
			layers.get(0).setData(output.toByteArray());
			layerStore.saveDrawing(layers.get(0));
		}
		
	}
	
	@Override
	public void setPage(int page) {
		// Drops the current bitmap before anything else, so if no layer is loaded below, onDraw
		// creates a blank full-size one.
		stop();
		// Without bounds no layer size is known, so this.page is left unchanged and nothing is
		// loaded.
		if(pageBounds == null)
			return;
		this.page = page;
		
		boolean dualPage = ViewUtils.isSpread(getContext(), page, book.getNumberOfPages());
		layers = layerStore.loadDrawingsForPage(page, book);
		if(layers.size() > 0) {
			Bitmap bitmap;
			byte[] buffer = null;

			if(layers.get(0) != null && (buffer = layers.get(0).getData()) != null && buffer.length>0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16*1024];
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// The copy gives a mutable bitmap, which the Canvas made at the end of this method
				// needs.
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options).copy(Bitmap.Config.ARGB_8888, true);
				
				if(dualPage) {
					bitmap = Bitmap.createScaledBitmap(bitmap, pageBounds.getWidth() / 2, pageBounds.getHeight(), false);
				}
			} else {
				bitmap = renderLayer(0);
			}

			layerBitmap = bitmap;

			// The second half is only read on a spread; layerBitmap then becomes the two halves
			// joined left to right.
			if(layers.size()>1 && dualPage){
				if(layers.get(1) != null && (buffer = layers.get(1).getData()) != null && buffer.length>0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16*1024];
					options.inPurgeable = true;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options).copy(Bitmap.Config.ARGB_8888, true);
					
					if(dualPage) {
						bitmap = Bitmap.createScaledBitmap(bitmap, pageBounds.getWidth() / 2, pageBounds.getHeight(), false);
					}
				} else {
					bitmap = renderLayer(1);
				}
				
				layerBitmap = PageRenderTask.mergeSideBySide(layerBitmap, bitmap);
			}
			layerCanvas = new Canvas(layerBitmap);
		}
		
		invalidate();
	}

	@Override
	public void onPageScrolled(int color, int strokeWidth, boolean drawStraight) {
		// Translucent pen: alpha 88 with square caps, where onPageChanged uses 255 with round
		// caps.
		mode = 1;
		this.color = color;
		this.strokeWidth = strokeWidth;
		alpha  = 88;
		// The flag is inverted, so passing false turns horizontal-only strokes on.
		this.drawStraight = !drawStraight;
		
		initStrokePaint();
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
	}

	@Override
	public void setPageBounds(BoundsBox bounds, float zoom) {
		pageBounds = bounds;
		invalidate();
	}

	@Override
	public void onPageReset() {
		stop();
		// Empties each annotation's data in memory and drops the bitmap, so the next draw shows a
		// blank layer. The store is only written later, from onMenuClosed.
		for(DrawingAnnotation annotation : layers) {
			annotation.setData(null);
		}
		invalidate();
	}
	
	@Override
	public void onPageSelected(int strokeWidth) {
		mode = 2;
		this.strokeWidth = strokeWidth;
		alpha = 255;
		drawStraight = false;
		// The colour is irrelevant once the clearing mode is set below, since that mode removes
		// pixels wherever the stroke goes.
		color = Color.WHITE;
		
		initStrokePaint();
		strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	public void onPageChanged(int color, int strokeWidth, boolean drawStraight) {
		mode = 1;
		this.color = color;
		this.strokeWidth = strokeWidth;
		alpha =  255;
		this.drawStraight = !drawStraight;
		
		initStrokePaint();
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void stop() {
		if (layerBitmap != null) {
			layerBitmap = null;
			// Only runs when there was a bitmap to release.
			System.gc();
		}		
	}

	@Override
    protected void onDraw(Canvas canvas) {
		if(layers == null)
			return;
		
		if(pageBounds == null) {
			return;
		}
		
		if(layerBitmap == null) {
            layerBitmap = Bitmap.createBitmap(pageBounds.getWidth(), pageBounds.getHeight(), Bitmap.Config.ARGB_8888);
			layerCanvas = new Canvas(layerBitmap);
		}
		
		// Example: page height 1600 and layer height 800 give scale 2, so the layer is drawn at
		// twice its size.
		scale = (float)pageBounds.getHeight() / (float)layerBitmap.getHeight();
		canvas.save();
		canvas.translate(pageBounds.getLeft(), pageBounds.getTop());
		canvas.scale(scale, scale);
        canvas.drawBitmap(layerBitmap, 0, 0, bitmapPaint);
        // The stroke in progress is drawn over the layer with the same transform, so it shows
        // before endStroke commits it.
        canvas.drawPath(path, strokePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(!(mode == 1 || mode == 2))
    		return false;
        // Moves the point into page coordinates and clamps it to the page, so strokes cannot leave
        // the layer.
        float x = event.getX() - pageBounds.getLeft();
        float y = event.getY() - pageBounds.getTop();
        if(x<0)
        	x = 0;
        else if(x>pageBounds.getWidth())
        	x = pageBounds.getWidth();
        if(y<0)
        	y = 0;
        else if(y>pageBounds.getHeight())
        	y = pageBounds.getHeight();

        // Example: page left 100, touch x 500 and scale 2 give layer x 200.
        x /= scale;
        y /= scale;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
		
        invalidate();
        return true;
    }
}
