/*
 * Declares what the rest of the auth package reads about the signed-in account. The services here
 * mostly guard getAccount with hasAccount, then use the account's name and session id and
 * getUserEmail to build server requests. Listeners for registration and login are added and
 * removed through paired methods. Session listeners can only be added, since no removal is
 * declared.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.SearchListener;
import com.melvaren.scuolabook.listener.StateListener;
import com.melvaren.scuolabook.listener.ToggleListener;
import com.melvaren.scuolabook.model.UserAccount;

/**
 * Current account, user identity and connectivity state, plus listeners for device
 * registration, login and session checks.
 */
public interface AccountSession {
    void addRegistrationListener(ToggleListener listener);

    void addLoginListener(SearchListener listener);

    void addSessionListener(StateListener listener);

    UserAccount getAccount();

    long getSelectedAnnotationId();

    String getUserEmail();

    boolean isConnected();

    boolean isMultimediaVisible();

    Boolean hasAccount();

    void registerDevice();

    void checkSession();

    boolean handleErrorCode(String errorCode);

    void removeRegistrationListener(ToggleListener listener);

    void removeLoginListener(SearchListener listener);

    void setSelectedAnnotationId(long id);

    void refresh();

    int getBrightness();

    void setMultimediaVisible(boolean visible);

    void loginWithToken(String cookie);

    void setOfflineMode(boolean value);

    void login(String userName, String password);

    void logout();
}
