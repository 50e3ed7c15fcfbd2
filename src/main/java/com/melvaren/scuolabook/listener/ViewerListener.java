/*
 * Viewer callbacks: selected page, scale with its BoundsBox, seek to a page and position, zoom-in,
 * seek bar toggle.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.BoundsBox;

public interface ViewerListener {
	public void onPageSelected(int page);
	public void onScaleChanged(BoundsBox bounds, float scale);
	public void onSeek(int page, int default_position);
	public void onZoomedIn();
	public void onToggleSeekBar();
}
