/*
 * Checked exception that records only the message string it is given.
 */
package com.melvaren.scuolabook.exception;

public class FormatException extends Exception {
    public FormatException(String message) {
        super(message);
    }
}
