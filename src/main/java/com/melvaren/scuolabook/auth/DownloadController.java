/*
 * Starts or cancels a book download and keeps the PageListeners that hear its results.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.PageListener;
import com.melvaren.scuolabook.model.BookEntry;

public interface DownloadController {

	void startDownload(BookEntry file);

	void cancelLoad();

	void addListener(PageListener listener);

	void removeListener(PageListener listener);

}
