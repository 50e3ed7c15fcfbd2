/*
 * Three no-argument commands an implementer provides: hideMenu, showMenu and resetMenu.
 */
package com.melvaren.scuolabook.menuview.listener;

public interface MenuActionListener {
    void hideMenu();
    void showMenu();
    void resetMenu();
}
