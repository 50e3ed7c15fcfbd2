package com.melvaren.scuolabook.model;

import java.io.Serializable;

/**
 * The Class PageNumber.
 */
public class PageNumber implements Serializable, Comparable<PageNumber> {
	
	/**
	 * Ordering, equals and hashCode all use only this value, so PageNumber behaves the same as a
	 * TreeSet element and as a hash key.
	 */
	private int value;
	
	/**
	 * Instantiates a new page number.
	 *
	 * @param value the value
	 */
	public PageNumber(int value) {
		this.value =value;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(PageNumber another) {
		// Compares the values directly instead of subtracting them, so extreme values such as
		// Integer.MIN_VALUE against 1 cannot overflow.
		return value < another.value ? -1 : value > another.value ? 1 : 0;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		
		if (o instanceof PageNumber)  {
			
			PageNumber p = (PageNumber)o;
			return (Integer.valueOf(value).equals(p.getValue()));
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Integer.valueOf(value).hashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		return String.valueOf(value);
	}
}
