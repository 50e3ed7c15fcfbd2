/*
 * Plain HashMap from BookEntry keys to EntryList values.
 */
package com.melvaren.scuolabook.model;

import java.util.HashMap;

public class SectionMap
		extends HashMap<BookEntry, EntryList> {

}
