/*
 * Callbacks for an integer error code, forced logout, login and logout.
 */
package com.melvaren.scuolabook.listener;

public interface SearchListener {
	public void onError(int code);
	public void onForceLogout();
	public void onLogin();
	public void onLogout();
}
