package com.melvaren.scuolabook.listener;

import android.content.Intent;

/**
 * onResultReceived pairs the request code with a string result.
 */
public interface ActivityListener {
	public void onCancel();
	public void onConfirm();
	public void onIntentReceived(Intent myIntent);
	public void onMenuOpened();
	public void onResultReceived(int requestCode, String result);
	public void onSaveState();
}
