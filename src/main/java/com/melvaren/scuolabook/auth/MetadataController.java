/*
 * Loads a book's metadata, attaches its sections and tasks to a BookEntry, and tells
 * ItemClickListeners when a book is ready.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.ItemClickListener;
import com.melvaren.scuolabook.model.BookEntry;

public interface MetadataController {

	void startLoad(BookEntry file);

	void addListener(ItemClickListener listener);

	void removeListener(ItemClickListener listener);

	BookEntry attachMetadata(BookEntry file);
}
