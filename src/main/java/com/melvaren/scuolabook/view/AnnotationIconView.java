/*
 * Annotation marker that draws a fixed bitmap. Its width and height come from that bitmap through
 * computeWidth and computeHeight.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.ScoreEntry;

public class AnnotationIconView extends BaseIconView {

	private Bitmap icon;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnnotationIconView(Context context, ScoreEntry item) {
		// The icon's position comes from the entry's x and y, and its page from the entry's page.
		super(context, item.getX(), item.getY(), item.getX(), item.getY(), item.getPage());

		icon = loadBitmap(R.drawable.personal_annotation);

		// The same paint, with filtering and anti-aliasing, is reused by every onDraw.
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setColor(Color.WHITE);

	}

	public AnnotationIconView(Context context) {
		super(context);
	}

	@Override
	public int computeHeight() {
		return icon.getHeight();
	}

	@Override
	protected int computeWidth() {
		return icon.getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Draws at the view's own left and top instead of 0,0. AdapterLayerView.drawChild draws
		// cached children on the parent's canvas without translating it to the child's position.
		int x = getLeft();
		int y = getTop();
		getWidth();
		getHeight();

		canvas.save();

		canvas.drawBitmap(icon, x, y, bitmapPaint);

		canvas.restore();
	}
}
