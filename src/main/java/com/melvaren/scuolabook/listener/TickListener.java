/*
 * One no-argument callback, onTick, invoked on each tick.
 */
package com.melvaren.scuolabook.listener;

public interface TickListener {
	public void onTick();
}
