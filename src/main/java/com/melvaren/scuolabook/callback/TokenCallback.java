/*
 * Delivers the book file of a received token, alongside the shared request hooks.
 */
package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.BookFile;

public interface TokenCallback extends RequestCallback {
    void onTokenReceived(BookFile file);
}
