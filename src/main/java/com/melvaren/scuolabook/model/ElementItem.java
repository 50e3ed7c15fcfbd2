package com.melvaren.scuolabook.model;

import com.melvaren.scuolabook.R;

/**
 * Pairs a MediaItem with a label and a line position for display. The type and description come
 * from the element, and getIconRes turns the type into a drawable resource.
 */
public class ElementItem {
    private int position;
    private MediaItem element;
    private String label;

    /**
     * The line argument is stored as the position.
     */
    public ElementItem(MediaItem element, String label, int line) {
        this.element = element;
        this.label = label;
        position = line;
    }

    /**
     * All twelve ElementType constants have a case, so the exception branch is reached only if a
     * constant is added without its own case. A null type throws NullPointerException in the
     * switch.
     */
    public int getIconRes() {
        ElementType type = getType();
        switch (type) {
            case AUDIO:
                return R.drawable.audio;
            case DOCUMENT:
                return R.drawable.doc;
            case DOWNLOAD:
                return R.drawable.download;
            case EXTERNAL_LINK:
                return R.drawable.external_link;
            case GALLERY:
                return R.drawable.gallery;
            case GO_TO_PAGE:
                return R.drawable.internal_link;
            case HTML5:
                return R.drawable.html5;
            case NOTE:
                return R.drawable.note;
            case QUIZ:
                return R.drawable.quiz;
            case UPDATE:
                return R.drawable.update;
            case VIDEO:
                return R.drawable.video;
            case ZOOM:
                return R.drawable.zoom;
            default:
                throw new IndexOutOfBoundsException("Undefined type: " + type);
        }
    }

    public MediaItem getElement() {
        return element;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Needs a non-null element, as getType does.
     */
    public String getDescription() {
        return element.getDisplayTitle();
    }

    public ElementType getType() {
        return element.getType();
    }
}
