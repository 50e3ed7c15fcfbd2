/*
 * Dialog callbacks; lookup returns a String for a title and search text, the rest report actions.
 */
package com.melvaren.scuolabook.listener;

public interface DialogListener {
	public String lookup(String title, String findme);
	public void onAdd(String title, String url);
	public void onAddEntry(String title, String url, String mime);
	public void onClear();
	public void onLoad();
	public void onSync();
	public void onUpdate(String text, String mime);
}
