/*
 * Callbacks from a download task, reporting confirmation, deleted and finished volumes, received
 * chunk sizes per file name, per-item progress and state changes.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.MediaItem;

public interface DownloadTaskListener {
	public void onConfirm();
	public void onItemDeleted(BookEntry volume);
	public void onChunkReceived(String filename, int size);
	public void onProgress(BookEntry item, int downloaded);
	public void onStateChanged(BookEntry volume, MediaItem media, int state);
	public void onItemFinished(BookEntry volume);
}
