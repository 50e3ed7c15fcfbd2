/*
 * Reads, inserts and deletes a book's bookmarks; LoginListeners registered here hear the results
 * of syncing those changes.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Bookmark;

import java.util.List;

public interface ItemRepository {

	List<Bookmark> findItems(BookEntry file);

	Bookmark findItem(int position, BookEntry file);

	Bookmark insert(Bookmark bookmark);

	boolean delete(Bookmark bookmark);

	void addListener(LoginListener listener);

}
