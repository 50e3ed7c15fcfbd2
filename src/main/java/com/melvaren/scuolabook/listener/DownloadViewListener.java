/*
 * Receives pause, resume, cancel and completion of a download, each passed the affected
 * DownloadView.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.view.DownloadView;

public interface DownloadViewListener {
	public void onDownloadPaused(DownloadView item);
	public void onDownloadResumed(DownloadView item);
	public void onDownloadCancelled(DownloadView item);
	public void onDownloadCompleted(DownloadView item);
}
