/*
 * A single callback signalling that synchronization of old data has finished.
 */
package com.melvaren.scuolabook.callback;

public interface SyncCompletionListener {
    void onOldDataSynchronizationCompleted();

}
