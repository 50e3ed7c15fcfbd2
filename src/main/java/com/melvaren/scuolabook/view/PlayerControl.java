package com.melvaren.scuolabook.view;

import com.melvaren.scuolabook.model.BoundsBox;

/**
 * Playback operations that a player view offers its callers.
 */
public interface PlayerControl {

	void seekTo(int milliseconds);

	void stop();

	void setVolume(BoundsBox boundingBox, float level);
}
