/*
 * Page callbacks: removal, renaming with the new name, or update of a BookEntry, plus page number
 * and name changes.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;

public interface PageListener {
	public void onItemRemoved(BookEntry item);
	public void onItemRenamed(BookEntry item, String newname);
	public void onItemUpdated(BookEntry item);
	public void onPageChanged(int page);
	public void onNameChanged(String name);
}
