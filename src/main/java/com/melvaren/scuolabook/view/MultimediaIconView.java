package com.melvaren.scuolabook.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.Chapter;

/**
 * A specialized icon view that renders a chapter of the book that has a multimedia
 * content associated.
 */
public class MultimediaIconView extends BaseIconView {

	private Resources resources;
	private Bitmap collapsedBitmap;
	private Bitmap expandedBitmap;
	private Bitmap iconBitmap;
	private Chapter item;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private boolean expanded;
	
	/**
	 * @param context The parent context of this view.
	 * @param layer The view group that will contain this view.
	 * @param item The chapter rendered by this view.
	 * @param expanded A flag that indicates whether the label of the chapter should
	 * be drawn.
	 */
	public MultimediaIconView(Context context, ViewGroup layer, Chapter item, boolean expanded, Integer pageIndex) {
		// Coordinates and zoom come from the chapter. The view is expanded only if requested and
		// the chapter is expandable.
		super(context, item.getLeft(), item.getTop(),
                item.getRight(), item.getBottom(), item.getPageNumber());
		// resources must be set before the identifier lookups below, which read it.
		this.resources = context.getResources();
		this.item = item;
		this.expanded = expanded && item.hasSingleSubtitle();
        // Resources are found by name, for example chapter id 4 gives "icon_collapsed_bg_4". These
        // are overridable methods called from the constructor, so a subclass's own fields are not
        // yet initialised when they run.
        this.collapsedBitmap = loadBitmap(getCollapsedBackgroundId(item));
        this.expandedBitmap = loadBitmap(R.drawable.icon_expanded_bg);
        this.iconBitmap = loadBitmap(getIconId(item));
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		textPaint.setTextSize(resources.getDimension(R.dimen.text_size));
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setColor(Color.WHITE);
	}

    private Rect measureText(String text) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    private String ellipsizeText(String text) {
        // Room left for the label beside the icon. For example 300 − 80 − 40 = 180 pixels, and
        // longer text is cut with an ellipsis at the end.
        float maxWidth = expandedBitmap.getWidth() -
                collapsedBitmap.getWidth() - iconBitmap.getWidth();
        return TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
    }

	@Override
	public int computeHeight() {
		// Size follows whichever background is currently drawn.
		Bitmap bm = expanded? expandedBitmap : collapsedBitmap;
		return bm.getHeight();
	}

    protected int getCollapsedBackgroundId(Chapter item) {
        return resources.getIdentifier("icon_collapsed_bg_"+item.getDirectionName() , "drawable", getContext().getPackageName());
    }


    @Override
	protected int computeWidth() {
		Bitmap bm = expanded? expandedBitmap : collapsedBitmap;
		return bm.getWidth();
	}

    protected int getIconId(Chapter item) {
        return resources.getIdentifier("icon_"+item.getKind() , "drawable", getContext().getPackageName());
    }

    @Override
	public int getLeftOffset() {
		if(expanded) {
			float left = item.getLeft();
			// Chapters whose left is at least 50 grow leftward by the width difference. For
			// example 200 expanded and 60 collapsed give an offset of −140.
			if(left >= 50.0f) {
				return (expandedBitmap.getWidth() - collapsedBitmap.getWidth()) * -1;
			} else { 
				return 0;
            }
		} else {
			return super.getLeftOffset();
        }
	}

    @Override
    protected void onDraw(Canvas canvas) {
        // Offset the canvas coordinates in order to translate the bitmaps
        int l = getLeft();
        int t = getTop();
        int w = getWidth();
        int h = getHeight();
        
        // Avoid making multiple calls
        float collapsedHalfW = collapsedBitmap.getWidth()  / 2.0f;
        float collapsedHalfH = collapsedBitmap.getHeight() / 2.0f;
        float iconHalfW = iconBitmap.getWidth()  / 2.0f;
        float iconHalfH = iconBitmap.getHeight() / 2.0f;
        float expandedHalfW = collapsedBitmap.getWidth()  / 2.0f;
        float expandedHalfH = collapsedBitmap.getHeight() / 2.0f;

        canvas.save();

        // Scaling around (l, t) keeps the top-left corner fixed while the bitmaps zoom.
        // save/restore keeps the scale from leaking into later drawing.
        canvas.scale(zoomLevel, zoomLevel, l, t);
        if(expanded) {
        	String label = ellipsizeText(item.getFirstSubtitle());
            Rect labelBounds = measureText(label);
            
            // Center of the icon inside the collapsed area
            float centerX = collapsedHalfW + l;
            float centerY = collapsedHalfH + t;
            canvas.drawBitmap(expandedBitmap, l, t, bitmapPaint);
            canvas.drawBitmap(iconBitmap, centerX - iconHalfW, centerY - iconHalfH, bitmapPaint);
            // Text starts 1.5 icon half-widths right of centre. With a 40-pixel icon that is 10
            // pixels past its edge. bounds.top is negative, so a top of −20 puts the baseline at
            // centerY + 10, centring the text vertically.
            canvas.drawText(label, 1.5f * iconHalfW + centerX, centerY - labelBounds.top / 2.0f, textPaint);
        } else {
            float centerX = l + collapsedHalfW;
            float centerY = t + collapsedHalfH;
            canvas.drawBitmap(collapsedBitmap, centerX - expandedHalfW, centerY - expandedHalfH, bitmapPaint);
            canvas.drawBitmap(iconBitmap, centerX - iconHalfW, centerY - iconHalfH, bitmapPaint);
        }

        canvas.restore();

    }
}
