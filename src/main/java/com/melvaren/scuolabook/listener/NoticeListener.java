package com.melvaren.scuolabook.listener;

/**
 * Callbacks for dismissing a notice and for showing message text.
 */
public interface NoticeListener {
	public void dismiss2();
	public void showMessage(String message);
}
