package com.melvaren.scuolabook.listener;

/**
 * Receives the back (close), add (resume2), gallery and remove (delete) actions of a header.
 */
public interface ControlListener {
	public void onDelete();
	public void onResume2();
	public void onGalleryClick();
	public void onClose();
}
