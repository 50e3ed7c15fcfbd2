/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.melvaren.scuolabook.exception;

public class ContentException extends Exception {
	public ContentException(String message) {
		super(message);
	}
}
