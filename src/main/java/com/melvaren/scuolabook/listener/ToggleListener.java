/*
 * Callbacks for an open action and a close action.
 */
package com.melvaren.scuolabook.listener;

public interface ToggleListener {
	public void onOpen();
	public void onClose();
}
