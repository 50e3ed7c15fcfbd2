/*
 * Page callbacks: a scroll position with page count and user-action flag, a reset, a selected
 * position, and an index-progress change.
 */
package com.melvaren.scuolabook.menuview.listener;

public interface PageNavigationListener {
    void onPageScrolled(int position, int pageCount, boolean isUserAction);
    void onPageReset();
    void onPageSelected(int position);
    void onPageChanged(int index, int progress, boolean isWhiteBook);
}
