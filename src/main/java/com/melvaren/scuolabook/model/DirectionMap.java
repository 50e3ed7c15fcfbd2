/*
 * Groups EntryList instances by AgeBucket in a plain HashMap.
 */
package com.melvaren.scuolabook.model;

import java.util.HashMap;

public class DirectionMap
		extends HashMap<EntryList.AgeBucket, EntryList> {

}
