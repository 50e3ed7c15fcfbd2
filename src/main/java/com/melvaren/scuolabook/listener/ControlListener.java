package com.melvaren.scuolabook.listener;

/**
 * Receives the back (close), add (onAddClick), gallery and remove (delete) actions of a header.
 */
public interface ControlListener {
	public void onDelete();
	public void onAddClick();
	public void onGalleryClick();
	public void onClose();
}
