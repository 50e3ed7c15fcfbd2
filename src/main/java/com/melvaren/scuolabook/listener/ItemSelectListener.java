package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.ScoreEntry;

/**
 * Interface definition for a callback to be invoked when a {@link ScoreEntry}
 * is selected.
 */
public interface ItemSelectListener {
	
	/**
	 * Called when the {@link ScoreEntry} item is selected.
	 * @param item The selected item.
	 */
	public void onItemSelected(ScoreEntry item);
}
