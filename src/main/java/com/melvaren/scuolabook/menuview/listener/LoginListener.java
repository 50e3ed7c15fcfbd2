/*
 * Callback contract with the single no-argument method onOpenLogin.
 */
package com.melvaren.scuolabook.menuview.listener;

public interface LoginListener {
    void onOpenLogin();
}
