package com.melvaren.scuolabook.callback;

/**
 * Shared progress, cancel, error and forced-logout hooks that other callbacks extend.
 */
public interface RequestCallback {

    void onProgress(int progress);

    void onRequestCancelled();

    void onError(int errorType);

    void onForceLogout();

}
