/*
 * A single callback that is handed a book entry once it has been read.
 */
package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.BookEntry;

public interface ItemReadListener {
    void onItemRead(BookEntry book);
}
