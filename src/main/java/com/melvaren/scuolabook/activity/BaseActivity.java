/*
 * Base screen for the app's activities, kept in step with the application object: each instance
 * registers itself with the application when created, and becomes the current activity and marks
 * the app as in the foreground when resumed. It holds at most one progress dialog and answers
 * session events: login schedules the periodic session check and logout cancels it. A forced
 * logout shows a logout notice built from the account before the session is dropped.
 */
package com.melvaren.scuolabook.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.dialogs.LogoutDialog;
import com.melvaren.scuolabook.listener.SearchListener;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements SearchListener {
	
	@Inject protected AccountSession profileService;
	private ProgressDialog progressDialog;
	
	/**
	 * Safe to call with no dialog open; onBackPressed calls it through any subclass override.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
		hideProgressDialog();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ScuolabookApplication.getInstance().trackActivity(this);
	}
	
	@Override
	public void onError(int error) {
	}
	
	@Override
	public void onLogin() {
		ScuolabookApplication.getInstance().scheduleSessionCheck();
	}
	
	@Override
	public void onLogout() {
		ScuolabookApplication.getInstance().cancelSessionCheck();
	}

	@Override
	public void onForceLogout() {
		// getAccount() is evaluated while building the dialog, before logout() runs, so the notice
		// still gets the account. logout() runs right after show() and does not wait for the user.
		if(profileService != null && profileService.hasAccount()) {
			new LogoutDialog(this, 
		            new LogoutDialog.LogoutListener() {
		                @Override 
		                public void onConfirmLogout() { 
		                    if(!(BaseActivity.this instanceof MainActivity)) {
		                        Intent activity = new Intent(BaseActivity.this, MainActivity.class);
		                        // CLEAR_TOP with SINGLE_TOP closes the screens above an existing
		                        // MainActivity and reuses that instance instead of creating a new
		                        // one.
		                        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
		                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                        startActivity(activity);
		                    }
		                }
		            }, profileService.getAccount()).show();
			profileService.logout();
		}
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		ScuolabookApplication.getInstance().setCurrentActivity(this);
		ScuolabookApplication.getInstance().markForeground();
	}
	
	public void showProgressDialog(int message) {
		// Dismisses any earlier dialog so only one is open; the new one is indeterminate with an
		// empty title.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, "", getResources().getString(message), true);
	}
}
