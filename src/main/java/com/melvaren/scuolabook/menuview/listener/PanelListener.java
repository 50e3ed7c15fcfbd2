/*
 * Two no-argument callbacks, one for a panel opening and one for it closing.
 */
package com.melvaren.scuolabook.menuview.listener;

public interface PanelListener {
    public  void onPanelOpened();
    public  void onPanelClosed();
}
