/*
 * Callback receiving the Profile after the user changes.
 */
package com.melvaren.scuolabook.listener;

import com.melvaren.scuolabook.model.Profile;

public interface UserListener {
	public void onUserChanged(Profile user);
}
