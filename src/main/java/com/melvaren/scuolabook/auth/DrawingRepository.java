/*
 * Declares storing a single drawing and loading the drawings for a displayed page, with
 * LoginListener registration for upload results.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.DrawingAnnotation;

import java.util.ArrayList;

public interface DrawingRepository {

    void addListener(LoginListener listener);

    DrawingAnnotation saveDrawing(DrawingAnnotation drawing);

    ArrayList<DrawingAnnotation> loadDrawingsForPage(int position, BookEntry currentItem);
}
