/*
 * Callbacks for a book's reading lifecycle: loaded, page changed or updated, and saved.
 */
package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.BookEntry;

public interface BookStateListener {

    void onBookLoaded(BookEntry book);

    void onPageChanged(int pageNumber);

    void onPageUpdated(BookEntry book, int pageNumber);

    void onBookSaved(BookEntry book);
}
