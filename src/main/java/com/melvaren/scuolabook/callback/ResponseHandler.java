package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;

/**
 * onBookInfo takes a single DrawingAnnotation, onChapterInfo a DrawingAnnotationList.
 */
public interface ResponseHandler{

    void onBookInfo(DrawingAnnotation bookList);

    void onChapterInfo(DrawingAnnotationList chapterList);

    void onIndexChanged(int position);
}
