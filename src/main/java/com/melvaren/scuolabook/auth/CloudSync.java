package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;

/**
 * Syncs a book's unsynced notes, bookmarks, drawings and quiz answers with the cloud; LoginListeners
 * hear the result.
 */
public interface CloudSync {

	void syncBook(BookEntry book);

	void addListener(LoginListener observer);

	void removeListener(LoginListener observer);

}
