package com.melvaren.scuolabook.callback;

/**
 * Shared progress, reload, error and forced-logout hooks that other callbacks extend.
 */
public interface RequestCallback {

    void onProgress(int progress);

    void onReload();

    void onError(int errorType);

    void onForceLogout();

}
