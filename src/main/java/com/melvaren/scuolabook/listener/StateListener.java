package com.melvaren.scuolabook.listener;

/**
 * Listener to notify when the state of an item has changed.
 */
public interface StateListener {
	/**
	 * Paired callbacks for switching an item on or off.
	 */
	public void onEnable();
	public void onDisable();
}
