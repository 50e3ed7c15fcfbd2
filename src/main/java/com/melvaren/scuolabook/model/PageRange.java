package com.melvaren.scuolabook.model;

import java.util.TreeSet;

/**
 * A range of page numbers.
 */
public class PageRange extends TreeSet<PageNumber> {

	/**
	 * Instantiates a new page range.
	 *
	 * @param start the start
	 * @param end the end
	 */
	public PageRange(int start, int end) {
		
		// Both ends are inclusive: (3, 5) gives 3, 4, 5. A start greater than end gives an empty
		// set.
		for (int i = start; i <= end; i++)
			add(new PageNumber(i));
	}
}
