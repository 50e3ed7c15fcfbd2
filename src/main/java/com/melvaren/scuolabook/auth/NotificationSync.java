package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.UrlListener;

/**
 * Fetches the account's notifications from the server; sync starts a request and UrlListener
 * observers hear of a failure.
 */
public interface NotificationSync {
    void removeObserver(UrlListener observer);

    void addObserver(UrlListener observer);

    void sync();
}
