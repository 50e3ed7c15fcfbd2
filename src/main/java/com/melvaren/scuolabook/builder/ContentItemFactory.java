/*
 * Creates MediaItem objects by passing each value straight to the MediaItem constructor.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.MediaItem;

/**
 * Create media item from scratch
 */
public class ContentItemFactory {

    public ContentItemFactory() {
    }

    public MediaItem newContentItem(String code, ElementType type, String label,
                                    String description, String link, int page,
                                    String bookDir) {

        return new MediaItem(code, type, label, description, link, page, bookDir);
    }
}
