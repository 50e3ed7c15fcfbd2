/*
 * Kinds of media element, with fromTag turning string tags into constants.
 */
package com.melvaren.scuolabook.model;

public enum ElementType {
    AUDIO,
    DOCUMENT,
    DOWNLOAD,
    EXTERNAL_LINK,
    GALLERY,
    HTML5,
    NOTE,
    GO_TO_PAGE,
    QUIZ,
    UPDATE,
    VIDEO,
    ZOOM;

    /**
     * Matches exactly and case-sensitively: "go-to-page" gives GO_TO_PAGE and "link" gives
     * EXTERNAL_LINK. An unknown tag throws IndexOutOfBoundsException and null throws
     * NullPointerException.
     */
    public static ElementType fromTag(String value) {
        if (value.equals("audio"))
            return AUDIO;
        else if (value.equals("doc"))
            return DOCUMENT;
        else if (value.equals("download"))
            return DOWNLOAD;
        else if (value.equals("link"))
            return EXTERNAL_LINK;
        else if (value.equals("gallery"))
            return GALLERY;
        else if (value.equals("html5"))
            return HTML5;
        else if (value.equals("go-to-page"))
            return GO_TO_PAGE;
        else if (value.equals("note"))
            return NOTE;
        else if (value.equals("quiz"))
            return QUIZ;
        else if (value.equals("update"))
            return UPDATE;
        else if (value.equals("video"))
            return VIDEO;
        else if (value.equals("zoom"))
            return ZOOM;
        else throw new IndexOutOfBoundsException("Undefined type: " + value);
    }
}
