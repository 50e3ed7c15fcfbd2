package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;

/**
 * Lets LoginListeners register for changes to a book entry.
 */
public interface SyncObserver {

	void notifyChange(BookEntry subject);

	void addListener(LoginListener observer);

	void removeListener(LoginListener observer);

}
