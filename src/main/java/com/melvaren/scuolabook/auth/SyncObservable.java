package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.UrlListener;

/**
 * Source of sync results for UrlListener observers; sync starts a request.
 */
public interface SyncObservable {
    void removeObserver(UrlListener observer);

    void addObserver(UrlListener observer);

    void sync();
}
