/*
 * Menu callbacks for cancel, dismiss, a message text and a selected BookEntryList.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BookEntryList;

public interface MenuListener {
	public void onCancel();
	public void onDismiss();
	public void onMessage(String message);
	public void onSelect(BookEntryList items);
}
