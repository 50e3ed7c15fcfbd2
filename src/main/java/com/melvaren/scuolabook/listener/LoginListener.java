/*
 * Login callbacks: query text changes, entered login and password, or cancel.
 */
package com.melvaren.scuolabook.listener;

public interface LoginListener {
	public void onQueryChanged(String query);
	public void onResult(String login, String password);
	public void onCancel();
}
