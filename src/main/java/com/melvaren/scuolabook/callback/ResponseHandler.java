package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;

/**
 * Drawing download results: each drawing, then the whole list, or the error of a failed batch.
 */
public interface ResponseHandler{

    void onDrawingDownloaded(DrawingAnnotation drawing);

    void onDrawingsDownloaded(DrawingAnnotationList drawings);

    void onDrawingsFailed(int errorResId);
}
