/*
 * Slides a content view sideways by the measured width of a panel, revealing or hiding that panel
 * on each slider button click. onClick picks offsets and target bounds from opened and runs a 500
 * ms TranslateAnimation on the content with itself as listener. onAnimationEnd flips opened, hides
 * the panel after closing, and moves the content to the stored bounds.
 */
package com.melvaren.scuolabook.listener;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

public class SlidingPanel
	implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Target rectangle the content is laid out at when the current animation ends.
	 */
	static class Bounds {
		void set(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
		int left, top, right, bottom;		
	}

	
	private static final String TAG = SlidingPanel.class.toString();

	private ImageButton sliderButton;
	protected View content;
	protected View panel;
	
	Animation myAni;
	boolean opened = false;
	Bounds b = new Bounds();

	
	public SlidingPanel(View content, View panel, ImageButton sliderButton) {
		this.content = content;
		this.panel = panel;
		this.sliderButton = sliderButton;
	}
	
	

	@Override
	public void onAnimationEnd(Animation animation) {
		// Ignores any other animation; opened flips only once the slide finishes.
		if (animation.equals(myAni)) {
			opened = !opened;
			if (!opened)
				panel.setVisibility(View.INVISIBLE);
			// Relayout before clearing the filled-after animation so the content neither snaps
			// back nor shifts twice.
			content.layout(b.left, b.top, b.right, b.bottom);
			content.clearAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}


	@Override
	public void onClick(View v) {
		if (v.equals(sliderButton)) {
			Log.d(TAG, "OnClick sliderButton");
			
			int contentWidth = content.getMeasuredWidth();
			int contentHeight = content.getMeasuredHeight();
			
			ViewGroup.LayoutParams lp = panel.getLayoutParams();
			panel.setLayoutParams(lp);
			panel.setVisibility(View.VISIBLE);
			
			int w = panel.getMeasuredWidth();
			
			if (!opened) {
				// Opening shifts right by panel width, e.g. w 200 and content width 480 give
				// bounds 200 to 680.
				myAni = new TranslateAnimation(0, w, 0, 0);
				b.set(w, 0, w+contentWidth, contentHeight);
			} else {
				myAni = new TranslateAnimation(w, 0, 0, 0);
				b.set(0, 0, contentWidth, contentHeight);
			}
			
			myAni.setDuration(500);
			myAni.setAnimationListener(this);
			myAni.setFillAfter(true);
			content.startAnimation(myAni);
		}
	}

}
