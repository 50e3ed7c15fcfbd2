/*
 * Lets the user frame a rectangle over another view and save that region of it as a PNG. setup
 * must come first: it stores the content view whose measured size sizes this overlay and whose
 * drawing is captured, then centres a 200 by 200 rectangle. Touches reach the scale gesture
 * detector first, which resizes the rectangle by pinch; single-finger drags reach onTouchEvent,
 * which moves or resizes it. Each draw shades the area outside the rectangle, outlines it and
 * refreshes cropWidth and cropHeight, which saveCrop checks and captureCrop uses as the bitmap
 * size.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.SelectionBox;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.io.File;

import roboguice.RoboGuice;

public class CroppingView extends View implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
	private ScaleGestureDetector scaleDetector;
	private Bitmap croppedBitmap;
	/**
	 * Inner size of the crop: the rectangle size minus a 2 px margin on each side. Recomputed on
	 * each draw, so it can lag the rectangle until the next draw.
	 */
	private int cropWidth, cropHeight;
	private int viewWidth, viewHeight;
	
	private SelectionBox cropRect;
	private Paint borderPaint;
	private Paint overlayPaint;
	private View contentView;
	private PointF lastTouch;
	/**
	 * True while a pinch is in progress; onTouch returns it, so during a pinch the drag handling
	 * in onTouchEvent does not run.
	 */
	boolean touching = false;
	/**
	 * Cleared by captureCrop so onDraw paints neither shade nor border while the content is
	 * captured.
	 */
	private boolean drawEnabled = true;

	@Inject public FileStore galleryStore;
	@Inject public AccountSession session;

	public CroppingView(Context context) {
		super(context);
        initPaints();
	}

	// moves or resizes the crop rectangle depending on which part of it is being dragged
	private void dragCrop(float x, float y) {
        // The delta is taken from the previous event, not from the press position, so each move
        // applies only the step since the last call.
        float dx = x - lastTouch.x;
        float dy = y - lastTouch.y;

        lastTouch = new PointF(x, y);

        // The tests run in this fixed order and only the first one that matches acts; a point that
        // matches none of them moves the whole rectangle.
        if (cropRect.isBelowTopEdge(x, y)) {
            cropRect.resizeTop(dy);
        } else if (cropRect.isPointInside(x, y)) {
            cropRect.resizeBottom(dy);
        } else if (cropRect.isLeftOfPoint(x, y)) {
            cropRect.resizeLeft(dx);
        } else if (cropRect.isRightOfPoint(x, y)) {
            cropRect.resizeRight(dx);
        } else if (cropRect.isAfterTopLeft(x, y)) {
            cropRect.resizeTopLeft(dx, dy);
        } else if (cropRect.isBeforeBottomRight(x, y)) {
            cropRect.resizeTopRight(dx, dy);
        } else if (cropRect.isBottomRightBefore(x, y)) {
            cropRect.resizeBottomRight(dx, dy);
        } else if (cropRect.isRightOfAndAbove(x, y)) {
            cropRect.resizeBottomLeft(dx, dy);
        } else {
            cropRect.move(dx, dy);
        }
    }

	private void drawShade(Canvas canvas) {
		PointF topLeft = cropRect.getTopLeft();
		PointF bottomRight = cropRect.getBottomRight();
		// Top band, left band, right band and bottom band together cover everything outside the
		// rectangle.
		canvas.drawRect(0, 0, viewWidth, topLeft.y, overlayPaint);
		canvas.drawRect(0, 0, topLeft.x, viewHeight, overlayPaint);
		canvas.drawRect(bottomRight.x, 0, viewWidth, viewHeight, overlayPaint);
		canvas.drawRect(0, bottomRight.y, viewWidth, viewHeight, overlayPaint);
		
		// Done here so the crop size follows the rectangle after each drag or pinch, since those
		// end in invalidate.
		updateCropSize(topLeft, bottomRight);
	}

	private void updateCropSize(PointF topLeft, PointF bottomRight) {
		// The 4 px removed here matches the 2 px offset captureCrop adds to the top-left. Example:
		// a rectangle from x=100 to x=300 gives cropWidth 196, captured from x=102.
		cropWidth = (int) (bottomRight.x - topLeft.x) - 4;
		cropHeight = (int) (bottomRight.y - topLeft.y) - 4;
	}

	private void initCrop(BoundsBox bounds) {
		// Nothing is reset unless the content view's measured height changed, so repeated calls at
		// the same size keep the user's rectangle.
		if(!updateSize(bounds))
			return;
		cropRect = new SelectionBox(bounds, viewWidth, viewHeight);
		Log.d("Crop", "cropRect w: "+viewWidth+" h: "+viewHeight);
		
		// Centres a 200 by 200 box. Example: a 1080 by 1920 view gives left 440, top 860, right
		// 640, bottom 1060.
		int left = viewWidth/2 - 100, top = viewHeight/2 - 100;
		int right = viewWidth/2 + 100, bottom = viewHeight/2 + 100;
		
		cropRect.setBounds(left, top, right, bottom);
		
		invalidate();
	}

	private void drawBorder(Canvas canvas) {
		PointF topLeft = cropRect.getTopLeft();
		PointF bottomRight = cropRect.getBottomRight();
		canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, borderPaint);
	}
	
	private boolean updateSize(BoundsBox bounds) {
		// Only a change in height triggers the update. contentView must already be set by setup,
		// or this dereferences null.
		if(viewHeight != contentView.getMeasuredHeight()) {
			Log.d("Crop", "new w: "+contentView.getMeasuredWidth()+" old w: "+viewWidth);
			Log.d("Crop", "new h: "+contentView.getMeasuredHeight()+" old h: "+viewHeight);
			viewWidth = contentView.getMeasuredWidth();
			viewHeight = contentView.getMeasuredHeight();

            // Provisional crop size from the page bounds; the next draw replaces it with the
            // rectangle's size.
            cropWidth = bounds.getWidth();
            cropHeight = bounds.getHeight();
			
			return true;
		}
		return false;
	}

	public CroppingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public CroppingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private String getFolderPath() {
		return String.format(LocalFileStore.getCropsPath(session.getAccount().getName()));
	}

	private String nextFileName() {
		// Each file is a number under the account's crops folder.
		String format = getFolderPath() + "/%d.png";
		// Probes 1.png, 2.png and so on and returns the first path with no file. Example: with
		// 1.png and 2.png present it returns the path ending in 3.png.
		int i = 1;
		String name = String.format(format, i);
		File file = new File(name);
		while(file.exists()) {
			i++;
			name = String.format(format, i);
			file = new File(name);
		}
		return name;
	}

	private void initPaints() {
        // Skipped in the layout editor so the view can still render there; galleryStore and session
        // stay null in that case.
        if (!isInEditMode()) {
            RoboGuice.getInjector(getContext()).injectMembers(this);
        }

		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		overlayPaint.setDither(true);
		overlayPaint.setColor(Color.parseColor("#50000000"));
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setStrokeJoin(Paint.Join.ROUND);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
		// Dashed outline: 10 px drawn, 5 px gap.
		borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
		
		scaleDetector = new ScaleGestureDetector(getContext(), this);
		
		
		// The listener sees each touch before onTouchEvent; see onTouch for how the two share
		// events.
		this.setOnTouchListener(this);
	}

	/**
	 * Renders the content view into a new bitmap of cropWidth by cropHeight, translated so the
	 * crop's inner top-left lands at the origin. createBitmap throws for a zero or negative size,
	 * which saveCrop guards against.
	 */
	public Bitmap captureCrop() {
		drawEnabled = false;
		invalidate();
		
		PointF topLeft = cropRect.getTopLeft();
		int left = (int)(topLeft.x+2);
		int top = (int)(topLeft.y+2);
		int width = cropWidth;
		int height = cropHeight;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);  
		canvas.save();
		// Shifting by the negative corner makes the content's pixels at (left, top) land at bitmap
		// pixel (0, 0), so only the crop region falls inside the bitmap.
		canvas.translate(-left, -top);
		contentView.draw(canvas);
		canvas.restore();
		
		drawEnabled = true;
		
		// Schedules a redraw so the shade and border return once drawing is enabled again.
		invalidate();
		
		return bitmap;
	}

    /**
     * Writes the bitmap to the next free numbered path under the account's crops folder, then
     * shows a toast. Needs the injected store and session, which stay null in the layout editor.
     */
    public void saveBitmap(Bitmap bitmap)  {
		String path = nextFileName();
		galleryStore.saveBitmap(path, bitmap);
		
		String imageSaved =  getContext().getResources().getString(R.string.image_saved_in_gallery);
		Toast.makeText(getContext(), imageSaved, Toast.LENGTH_SHORT).show();
	}

	public void setPageBounds(BoundsBox bounds, float zoom) {
		// Re-runs initCrop, which resets the rectangle only when the measured height changed; zoom
		// is not read.
		initCrop(bounds);
	}

	public void saveCrop() {
		// Refuses a zero or negative size with an error toast, since captureCrop could not create
		// such a bitmap.
		if(cropWidth<=0 || cropHeight<=0) {
			String imageSavedNot =  getContext().getResources().getString(R.string.image_saved_error);
			Toast.makeText(getContext(), imageSavedNot, Toast.LENGTH_SHORT).show();
			return;
		}
		
		croppedBitmap =captureCrop();
		saveBitmap(croppedBitmap);
	}

	public Bitmap getBitmap() {
		return croppedBitmap;
	}

    @Override
    protected void onDraw(Canvas canvas) {
		// Both helpers read cropRect, so a draw before setup or set has placed a rectangle fails.
		if(drawEnabled) {
        drawShade(canvas);
        drawBorder(canvas);
		}
    }

    @Override

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if(isInEditMode()) {
    		viewWidth = widthMeasureSpec;
			viewHeight = heightMeasureSpec;
    	}
    }
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.d("Crop", "Scale"+String.valueOf(detector.getScaleFactor()));
		cropRect.expand(detector.getScaleFactor());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		touching  = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		touching  = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Every event goes to the scale detector; returning touching makes the platform skip
		// onTouchEvent while a pinch runs, and call it otherwise.
		scaleDetector.onTouchEvent(event);
		invalidate();
		
		return touching;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastTouch = new PointF(x, y);
            break;
        // Relies on lastTouch from the preceding ACTION_DOWN; a move with no prior down would
        // dereference null in dragCrop.
        case MotionEvent.ACTION_MOVE:
            dragCrop(x, y);
            break;
        case MotionEvent.ACTION_UP:
            lastTouch = null;
            break;
        }

        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void set(int width, int height) {
		cropWidth = width;
		cropHeight = height;
		// Replaces the rectangle with a new box of the given size and sets the crop size to match,
		// without touching the view size.
		cropRect = new SelectionBox(width, height);
	}

    public void setup(View contentView, BoundsBox bounds) {
		// The content view must be set before initCrop, because updateSize reads its measured
		// size.
		this.contentView = contentView;
		initCrop(bounds);
	}

}
