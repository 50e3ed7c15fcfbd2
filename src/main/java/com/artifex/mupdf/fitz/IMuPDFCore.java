/*
 * Declares the page-rendering and document operations a viewer calls on an opened document:
 * counting pages, drawing a page or a patch of it into a bitmap, searching, form widgets,
 * annotations, saving and reloading. In the implementation shown, page numbers are zero-based, and
 * the display-page setting decides whether a page number means one page or a two-page spread.
 */
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.melvaren.scuolabook.exception.NetworkException;

public interface IMuPDFCore {
    int countPages();
    Integer getPageCount();
    Bitmap drawPageBmp(int pageNo, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);
    void drawPage(Bitmap bitmap, int pageW, int pageH,
                  int patchX, int patchY,
                  int patchW, int patchH, int pageNumber);
    Bitmap drawPage(int pageNumber,
                    int pageW, int pageH,
                    int patchX, int patchY,
                    int patchW, int patchH);
    RectF[] searchPage(int pageNumber, String text);
    void gotoPage(int pageNum);
    void stopAlerts();
    void startAlerts();
    void destroying();
    boolean authenticatePassword(String password);
    boolean needsPassword();
    boolean hasOutline();
    boolean hasChanges();
    boolean setFocusedWidgetText(int pageNumber, String text);
    void setFocusedWidgetChoiceSelected(String[] selected);
    RectF[] getWidgetAreas(int pageNumber);
    void addStrikeOutAnnotation(int pageNumber, RectF[] lines);
    /**
     * MuPDFCore accepts only 1 or 2 here and throws for any other value.
     */
    void setDisplayPages(int displayPages);
    int getDisplayPages();
    byte[] html(int pageNumber);
    void reload();
    void save();
    void onDestroy();
    void openGuide(byte[] buffer) throws NetworkException;
    PointF getPageSize(int pageNum);
    void getPageSize(int pageNumber, MuPDFCore.Size size);
}
