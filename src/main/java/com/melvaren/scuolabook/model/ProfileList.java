/*
 * ArrayList of Profile objects; the no-argument constructor starts it empty.
 */
package com.melvaren.scuolabook.model;

import java.util.ArrayList;

public class ProfileList
		extends ArrayList<Profile> {

	public ProfileList() {
		
	}
}
