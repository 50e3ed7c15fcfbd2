/*
 * Callback contract with a single no-argument method, onMenuClosed.
 */
package com.melvaren.scuolabook.menuview.listener;

public interface ClickListener {
    void onMenuClosed();
}
