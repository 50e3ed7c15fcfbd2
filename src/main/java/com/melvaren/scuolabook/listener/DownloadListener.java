/*
 * Download callbacks: start, deleted BookEntry, message text, confirmation and a request to show
 * progress.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;

public interface DownloadListener {
	public void onDownloadStarted();
	public void onItemDeleted(BookEntry item);
	public void onMessage(String message);
	public void onConfirm();
	public void onShowProgress();
}
