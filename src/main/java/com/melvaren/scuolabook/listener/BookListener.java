package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;

/**
 * Interface definition for a callback to be invoked when a {@link BookFile}
 * event occurs.
 */
public interface BookListener {
	
	public void onRequestCancelled();
	public void onDownloadUrl(String url);
	public void onFinish();
	/**
	 * Receives the new page number, the same signature as in PageListener.
	 */
	public void onPageChanged(int page);
	public void onNameChanged(String newname);
	public void onBookSelected(BookFile book);
	/**
	 * Download results each take a different model type; implementers handle all four.
	 */
	public void onDrawingDownloaded(DrawingAnnotation drawing);
	public void onAssetsDownloaded(Section section);
	public void onListLoaded(TaskList list);
	public void onErrorMessage(String message);
}
