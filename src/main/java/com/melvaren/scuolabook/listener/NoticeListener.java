package com.melvaren.scuolabook.listener;

/**
 * Callbacks for closing the video player and for showing message text.
 */
public interface NoticeListener {
	public void closeVideo();
	public void showMessage(String message);
}
