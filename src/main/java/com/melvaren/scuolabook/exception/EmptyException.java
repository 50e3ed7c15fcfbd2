/*
 * Checked exception with no message or cause; callers tell it apart by type alone.
 */
package com.melvaren.scuolabook.exception;

public class EmptyException extends Exception {
	public EmptyException() {
	}
}
