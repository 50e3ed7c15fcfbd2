/*
 * Callback receiving the BookEntry that was clicked in a list.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntry;

public interface ItemClickListener {
	public void onItemClicked(BookEntry item);
}
