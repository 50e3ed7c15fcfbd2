/*
 * Launch screen that blocks until external storage can be written. Each resume checks the write
 * permission. If it is missing and the user has not yet refused, the storage, settings and
 * media-location permissions are requested. A refusal shows a PermissionErrorDialog, and
 * acknowledging it closes the app. Once writing is allowed, one delayed start of MainActivity is
 * posted and the splash finishes.
 */
package com.melvaren.scuolabook.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.dialogs.PermissionErrorDialog;
import com.melvaren.scuolabook.storage.ViewUtils;

public class SplashActivity extends Activity implements  PermissionErrorDialog.PermissionListener {
	
	private PermissionErrorDialog permissionDialog;
	/**
	 * Once true, onResume neither requests again nor proceeds, so the screen waits for the dialog
	 * to be acknowledged.
	 */
	private boolean permissionDenied = false;
	private boolean mainScheduled = false;

	private void requestStoragePermissions() {
		ActivityCompat.requestPermissions(
				this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS
                        , Manifest.permission.ACCESS_MEDIA_LOCATION
                },
                101);
	}
	
	
	private boolean checkExternalStorageWritePermission() {

        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

	@Override
	public void onAcknowledged() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SplashActivity", "onActivityResult " + resultCode + " data :: " + data);
		// A successful result runs the permission check again through onResume. Any other result
		// closes the splash unless the refusal dialog is already showing.
		if(resultCode == RESULT_OK) {
			onResume();
		} else if(!permissionDenied){
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.splash);
       
        permissionDialog = new PermissionErrorDialog(SplashActivity.this);
        permissionDialog.setListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//resume tasks needing this permission
		if( grantResults.length > 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			onResume();
		} else {
			permissionDialog.show();
			permissionDenied = true;
		}
	}
	
	 @Override
	    protected void onResume() {
	        super.onResume();

			boolean canWrite = checkExternalStorageWritePermission();
			Log.d("bookapp", "Splashactivity can write disk ? " + canWrite);
			
			if(!canWrite && !permissionDenied) {
				requestStoragePermissions();
				return;
			}
			
			// The system resumes the activity after a permission result too, and the main screen
			// is started once.
			if(canWrite && !mainScheduled) {
				mainScheduled = true;
				
				// Waits 0 ms when skipSplash() is true, otherwise 2000 ms.
				int splashTimeout =  ViewUtils.skipSplash() ? 0 : 2000;
				
				// The Handler is made on the main thread, so the launch runs there.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Finishing first keeps the splash off the back stack behind MainActivity.
						SplashActivity.this.finish();
						Intent activity = new Intent(SplashActivity.this, MainActivity.class);
						SplashActivity.this.startActivity(activity);
					}
					
				}, splashTimeout);
			}
	 }
}
