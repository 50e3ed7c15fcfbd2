/*
 * Screen that shows one named view at a time out of a map of stacked views, inside stackContainer.
 * pushView only stores a view; showView moves it to the end of the map, swaps it into the
 * container, stops the previous one and reports the change through onViewShown. Back pops the
 * current view and shows the last one left. Lifecycle events reach the views: start attaches all
 * views, pause stops the current one and destroy detaches all. It keeps its own progress dialog
 * apart from the one in BaseActivity.
 */
package com.melvaren.scuolabook.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.melvaren.scuolabook.stackview.BaseStackView;
import com.melvaren.scuolabook.stackview.BaseStackViewMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class StackActivity extends BaseActivity {

	private static final String TAG = StackActivity.class.toString();
	private BaseStackViewMap stackViews;
	protected RelativeLayout stackContainer;
	protected String currentViewName;
	/**
	 * Separate from BaseActivity's private dialog; the overrides below use only this one.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Finds the entry by value equality, not by name; the name parameter is not read. Only the
	 * first match is removed.
	 */
	private void removeFromStack(String currentViewName, BaseStackView currentView) {
		Iterator<Entry<String, BaseStackView>> it = stackViews.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, BaseStackView> pair = it.next();
			if(pair.getValue().equals(currentView)) {
				stackViews.remove(pair.getKey());
				break;
			}			
		}
	}

	/**
	 * True if any view in the map can go back; the loop scans every view, not only the current
	 * one.
	 */
	protected synchronized boolean hasActiveView() {
		boolean active = false;
		Iterator<Entry<String, BaseStackView>> it = stackViews.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, BaseStackView> pair = it.next();
	        BaseStackView currentView = pair.getValue();
	        if(currentView.canGoBack()) {
	            active = true;
	        }
	    }	    
	    return active;
	}

	/**
	 * Null when currentViewName is not a key in the map.
	 */
	protected BaseStackView getCurrentView() {
		return stackViews.get(currentViewName);	
	}

	protected int getStackSize() {
		return stackViews.size();
	}

	protected boolean hasViews() {
		return stackViews.size() > 0;
	}
	
	/**
	 * Needs currentViewName to name a view in the map. Example: map A, B, C with C current. After
	 * C is removed, stackSize is 2; the loop lowers it to 1 at A and shows B. If the map is empty
	 * after removal, the loop does not run and currentViewName keeps the removed name.
	 */
	protected void popStack() {
		Log.d(TAG, "removeLastFromStack");
		BaseStackView currentView = getCurrentView();
		stackContainer.removeView(currentView);
		Log.d(TAG, "remove view with name: " + currentViewName);
		removeFromStack(currentViewName, currentView);
		currentView.onStop();
        int stackSize = stackViews.size();
        // walk to the last entry left in the stack and show it
        for (Entry<String, BaseStackView> next : stackViews.entrySet()) {
            if(stackSize == 1) {
                Log.d(TAG, "show view with name: " + next.getKey());
                BaseStackView view = next.getValue();
                view.onShown(); 
                stackContainer.addView(view);
                currentViewName = next.getKey();
                onViewShown(currentViewName);
                break;
            }
            stackSize--;
        }
	}
	
	protected synchronized void resumeCurrentView() {
		BaseStackView currentView = getCurrentView();
		if(currentView != null) {
			currentView.onShown();
		}	
	}
	
	protected synchronized void pushView(String name, BaseStackView view) {
		stackViews.put(name, view);
	}
	
	public abstract void onViewShown(String currentViewName);

	protected BaseStackView getView(String viewName) {
		if(getStackSize()>0 && stackViews.containsKey(viewName)) {
			return stackViews.get(viewName);
		}
		return null;
	}

	protected boolean containsView(String viewName) {
		return stackViews.containsKey(viewName);
	}
	
	/**
	 * Exceptions from dismiss are logged and swallowed, so closing never throws.
	 */
	@Override
	public void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Unknown names are ignored. The old current view is stopped and removed from the container
	 * before the new one is added.
	 */
	protected synchronized void showView(String viewName) {
		if(stackViews.containsKey(viewName)) {
			BaseStackView currentView = getCurrentView();
			BaseStackView nextView = stackViews.get(viewName);
			if(currentView != null) {
				stackContainer.removeView(currentView);
				currentView.onStop();
			}
			// we do this in order to put the opened view in the end of the map
			removeFromStack(viewName, nextView);
		    // If viewName was the only entry, the map is empty after the removal, so onAttached
		    // and onShown are skipped for it.
		    if(!stackViews.isEmpty()) {
    			nextView.onAttached();
    			nextView.onShown();
			}
			stackViews.put(viewName, nextView);
			stackContainer.addView(nextView);
			currentViewName = viewName;
			onViewShown(viewName);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stackViews = new BaseStackViewMap();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Iterator<Entry<String, BaseStackView>> it = stackViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseStackView> pair = it.next();
            BaseStackView view = pair.getValue();
            view.onDetached();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onkeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.hasViews()) {			   
				BaseStackView currentView = getCurrentView();
				// A view that reports it can close consumes the back key itself without being
				// popped.
				if(currentView.canClose()) {
					return true;
				} else {
					popStack();
					// The key stays here while a view is left to show; with none left it closes.
					if (hasViews()) return true;
				}
			}   
		}
		// Back with no views, and every other key, goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseStackView currentView = getView(currentViewName);
		if(currentView != null) {
			currentView.onStop();
		}
	}
	
	@Override
	protected void onStart() {
		// Views are attached each time the activity starts; they are created and pushed by
		// subclasses, so the first start may find an empty map.
		super.onStart();
		Iterator<Entry<String, BaseStackView>> it = stackViews.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, BaseStackView> pair = it.next();
	        BaseStackView view = pair.getValue();
	        view.onAttached();
	        
	    }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void showProgressDialog(int message) {
		progressDialog = ProgressDialog.show(this, "", getResources().getString(message), true);
	}
}
