/*
 * Callbacks for menu actions: search receives a String, annotation clicks receive a View, and the
 * other twelve methods take no arguments.
 */
package com.melvaren.scuolabook.menuview.listener;

import android.view.View;

public interface MenuViewListener {
    void onSearch(String text);
    void onBookmarkToggle();
    void onHighlight();
    void onIndexOpen();
    void onNoteOpen();
    void onSettingsOpen();
    void onShareClick();
    void onPrevPage();
    void onNextPage();
    void onZoomIn();
    void onZoomOut();
    void onAnnotationClick(View highlightIcon);
    void onVolumeChange();
    void onWordLookup();
}
