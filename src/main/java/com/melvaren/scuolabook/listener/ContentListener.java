/*
 * Callback pair reporting a BookEntry added to or removed from content.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;

public interface ContentListener {
	public void onItemAdded(BookEntry item);
	public void onItemRemoved(BookEntry item);
}
