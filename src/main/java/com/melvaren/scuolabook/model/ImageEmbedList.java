package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * Plain ArrayList of ImageEmbed objects, with no behaviour of its own.
 */
public class ImageEmbedList extends ArrayList<ImageEmbed> {

}
