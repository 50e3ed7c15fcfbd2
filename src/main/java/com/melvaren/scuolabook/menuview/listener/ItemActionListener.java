/*
 * Callbacks that receive a selected Chapter, or a Chapter together with an integer position.
 */
package com.melvaren.scuolabook.menuview.listener;

import com.melvaren.scuolabook.model.Chapter;

public interface ItemActionListener {
    void onItemSelected(Chapter chapter);
    void onItemPositionChanged(Chapter chapter, int position);
}
