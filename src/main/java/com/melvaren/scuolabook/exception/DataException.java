/*
 * Checked exception holding a caller-supplied message and nothing else.
 */
package com.melvaren.scuolabook.exception;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
