package com.melvaren.scuolabook.view;

import com.melvaren.scuolabook.model.BoundsBox;

/**
 * Operations the reader calls on each view layered over the page.
 */
public interface PlayerControl {

	void setPage(int page);

	void stop();

	void setPageBounds(BoundsBox pageBounds, float zoom);
}
