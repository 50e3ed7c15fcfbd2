package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;

/**
 * Keeps the downloaded files of a book and their rows in step: stores a downloaded file's row, and
 * removes a book's, instruments', quiz's or section's files so they can be downloaded again.
 */
public interface BookSync {

	void storeResource(BookFile file);

	void normalizeBook(BookEntry book);

	void normalizeResourceList(TaskList tasks);

	void normalizeQuizResource(BookFile file);

	void normalizeIndex(Section section);
}
