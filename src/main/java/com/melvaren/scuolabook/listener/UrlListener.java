/*
 * Callback receiving the URL string of a clicked link.
 */
package com.melvaren.scuolabook.listener;

public interface UrlListener {
	public void onLinkClicked(String url);
}
