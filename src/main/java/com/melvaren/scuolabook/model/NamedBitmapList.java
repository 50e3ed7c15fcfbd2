package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * Plain ArrayList of NamedBitmap objects, with no behaviour of its own.
 */
public class NamedBitmapList extends ArrayList<NamedBitmap> {
}
