/*
 * Base for views stacked inside an activity. The constructor injects fields through RoboGuice,
 * subclasses fill themselves with inflateLayout and must implement loadBook. The lifecycle hooks
 * do nothing by default, except onStop, which hides progress. Progress dialogs are shown and
 * hidden on the application's current activity, not on this view.
 */
package com.melvaren.scuolabook.stackview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.activity.BaseActivity;
import com.melvaren.scuolabook.model.BookEntry;

import roboguice.RoboGuice;

public abstract class BaseStackView extends RelativeLayout {

	public BaseStackView(Context context) {
		super(context);
		//load controllers
		RoboGuice.getInjector(getContext()).injectMembers(this);
	}
	
	/** Loads the book */
	public abstract void loadBook(BookEntry book);
	
	public void onShown() {
		
	}
	
	/**
	 * Both canClose and canGoBack default to false; a subclass returns true to permit the action.
	 */
	public boolean canClose() {
		return false;
	}
	
	public boolean canGoBack() {
		return false;
	}
	
	public void onAttached() {
		
	}
	
	public void onStop() {
		hideProgress();
	}
	
	public void onDetached() {
		
	}
	
	/**
	 * The inflated views are attached to this layout directly, so findViewById works right after
	 * the call.
	 */
	protected void inflateLayout(int layout) {
		getLayoutInflater().inflate(layout, this, true);
	}
	
	/**
	 * Any earlier dialog is hidden first, then message is shown on the current activity; with no
	 * current activity nothing is shown.
	 */
	public void showProgress(int message) {
		//hide any previous progress dialog
		hideProgress();
		getContext().getResources();
		BaseActivity activity = ScuolabookApplication.getInstance().getCurrentActivity();
		if (activity != null && activity instanceof BaseActivity) {
			activity.showProgressDialog(message);
		}
	}
	
	protected LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void hideProgress() {
		BaseActivity activity = ScuolabookApplication.getInstance().getCurrentActivity();
		if (activity != null && activity instanceof BaseActivity) {
			activity.hideProgressDialog();
		}
	}
}
