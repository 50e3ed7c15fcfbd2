/*
 * Callback that receives the BookEntry of a chapter when it is opened.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;

public interface ChapterListener {
	public void onChapterOpened(BookEntry chapter);
}
