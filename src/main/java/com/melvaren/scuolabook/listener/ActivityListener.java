package com.melvaren.scuolabook.listener;

import android.content.Intent;

/**
 * onPageChanged pairs the page number with its label.
 */
public interface ActivityListener {
	public void onCancel();
	public void onConfirm();
	public void onStartIntent(Intent intent);
	public void onFinishRequested();
	public void onPageChanged(int page, String pageLabel);
	public void onOpenDownloadManager();
}
