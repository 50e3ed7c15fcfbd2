package com.melvaren.scuolabook.listener;

/**
 * Receives start, stop, resume and destroy steps of a lifecycle.
 */
public interface ControlListener {
	public void onDestroy();
	public void onResume2();
	public void onStart();
	public void onStop();
}
