package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * Plain ArrayList of DrawingAnnotation objects, with no behaviour of its own.
 */
public class DrawingAnnotationList extends ArrayList<DrawingAnnotation> {
}
