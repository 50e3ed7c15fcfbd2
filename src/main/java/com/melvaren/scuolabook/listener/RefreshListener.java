/*
 * One no-argument callback, onRefresh, for implementers to act on.
 */
package com.melvaren.scuolabook.listener;

public interface RefreshListener {
	public void onRefresh();
}
