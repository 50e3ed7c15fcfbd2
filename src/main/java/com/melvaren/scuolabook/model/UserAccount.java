/*
 * Holds a user's account data, login and offline flags, a brightness setting and two keys. One is
 * a per-account key; the other is an encoded key made by ViewUtils.combineKey from a base path and
 * that key. matchesKey repeats the derivation for a given path and compares the result with the
 * stored encoded key. The public full constructor restores every value, including the id; the
 * shorter public one creates a new account.
 */
package com.melvaren.scuolabook.model;

import android.text.TextUtils;

import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.Serializable;

public class UserAccount implements Serializable {
    private long id;
    private String name;
    private String description;
    private String encodedKey;
    private String key;
    private String currentSessionId;
    private String defaultTitle;
    private boolean offline;
    private boolean loggedIn;
    private int brightness;

    /**
     * Computed once, when the class loads, from the screen brightness reported by ViewUtils;
     * intValue truncates it toward zero.
     */
    public static final int DEFAULT_BRIGHTNESS = Float.valueOf(ViewUtils.getScreenBrightness()).intValue();

    /**
     * The id is set after delegating, because the private constructor leaves it at 0.
     */
    public UserAccount(long id, String name, String description, String encodeKey,
                     String currentSessionId, String key, boolean loggedIn, boolean offline, int brightness, String defTitle) {
        this(name, description, encodeKey, currentSessionId, key, loggedIn, offline, brightness, defTitle);
        this.id = id;
    }

    /**
     * New account with a fresh default key, loggedIn true, offline false and brightness
     * DEFAULT_BRIGHTNESS. encodeKey is treated here as a base path.
     */
    public UserAccount(String name, String description, String encodeKey, String currentSessionId,
                     String defaultTitle) {
        // The chained constructor must store the generated key before setEncodedKey runs, since
        // the encoded key is derived from it. encodedKey first holds the raw path and is replaced
        // here.
        this(name, description, encodeKey, currentSessionId,
                ViewUtils.generateUuid(), true, false, DEFAULT_BRIGHTNESS, defaultTitle);
        setEncodedKey(encodeKey);
    }

    private UserAccount(String name, String description, String encodeKey, String currentSessionId, String key,
                      boolean loggedIn, boolean offline, int brightness, String defaultTitle) {
        this.name = name;
        this.description = description;
        this.encodedKey = encodeKey;
        this.currentSessionId = currentSessionId;
        this.defaultTitle = defaultTitle;
        this.key = key;
        this.loggedIn = loggedIn;
        this.offline = offline;
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Returns true only when combineKey(path, key) equals the stored encoded key, so it needs the
     * same base path that was given to setEncodedKey.
     */
    public boolean matchesKey(String path) {
        String genKey = ViewUtils.combineKey(path, key);
        return genKey.equals(encodedKey);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public long getId() {
        return id;
    }

    /**
     * Depends on key, so it gives the expected result only after key has been set.
     */
    public void setEncodedKey(String basePath) {
        this.encodedKey = ViewUtils.combineKey(basePath, key);
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setCurrentSessionId(String currentSessionId) {
        this.currentSessionId = currentSessionId;
    }

    public String getEncodedKey() {
        return this.encodedKey;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The current session id wins unless it is null or empty.
     */
    public String getCurrentSessionId() {
        if (TextUtils.isEmpty(currentSessionId))
            return defaultTitle;
        return currentSessionId;
    }

    public String getName() {
        return name;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isOffline() {
        return offline;
    }
}
