package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.SearchListener;
import com.melvaren.scuolabook.listener.StateListener;
import com.melvaren.scuolabook.listener.ToggleListener;
import com.melvaren.scuolabook.model.UserAccount;

/**
 * Current account, user identity and connectivity state, plus registration of book, sync and
 * update listeners.
 */
public interface AccountSession {
    void addBookListener(ToggleListener listener);

    void addSyncListener(SearchListener listener);

    void addUpdateListener(StateListener listener);

    UserAccount getAccount();

    long getUserId();

    String getUserEmail();

    boolean isConnected();

    boolean isLoggedIn();

    /**
     * Returns a boxed Boolean; if it is null, unboxing it in a condition throws
     * NullPointerException.
     */
    Boolean isNetworkAvailable();

    void reset();

    void clearSession();

    boolean hasPermission(String permission);

    void removeBookListener(ToggleListener listener);

    void removeSyncListener(SearchListener listener);

    void setLastSync(long time);

    void refresh();

    int getLibraryId();

    void setAutoSync(boolean offline);

    void setCurrentUser(String userId);

    void setOfflineMode(boolean value);

    void setPreference(String key, String value);

    void logout();
}
