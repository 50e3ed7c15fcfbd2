/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package com.melvaren.scuolabook.exception;

public class NetworkException extends Exception {
	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
