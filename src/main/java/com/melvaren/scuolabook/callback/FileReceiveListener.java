/*
 * Delivers a received section, alongside the shared request progress and error hooks.
 */
package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.Section;

public interface FileReceiveListener extends RequestCallback {
    void onFileReceived(Section file);
}
