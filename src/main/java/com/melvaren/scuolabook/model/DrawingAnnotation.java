/*
 * Annotation of type DRAWING that can carry raw image bytes, a title and a path. Its constructors
 * chain to one that fills the inherited fields.
 */
package com.melvaren.scuolabook.model;

import java.util.Date;

public class DrawingAnnotation extends Annotation {
    private String title;
    private byte[] data;
    private String path;

    /**
     * The book stays null, so getUser throws until setBook is called. The id stays 0.
     */
    public DrawingAnnotation(int page, String title, String descr, String path,
                             int position, Date date, String text, boolean synced, Action action) {
        this(null, page, position, date, text, synced, action);
        this.title = title;
        this.path = path;
    }

    /**
     * Every other constructor chains here. The id stays 0, and data, title and path stay null.
     */
    public DrawingAnnotation(BookEntry entry, int page, int position, Date date, String text, boolean synced, Action action) {
        this.book = entry;
        this.page = page;
        this.position = position;
        this.date = date;
        this.text = text;
        this.synced = synced;
        this.action = action;
    }

    /**
     * Used when the stored id and image bytes are already known; the array is kept as the field.
     */
    public DrawingAnnotation(long id, BookEntry entry, int page, byte[] image, int pos, Date date, String text, boolean synced, Action action) {
        this(entry, page, pos, date, text, synced, action);
        this.id = id;
        this.data = image;
    }

    /**
     * Creates a new drawing with position 0, the current time, empty text, not synced and action
     * ADD.
     */
    public DrawingAnnotation(BookEntry entry, int page) {
        this(entry, page, 0, new Date(), "", false, Action.ADD);
        this.page = page;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.DRAWING;
    }

    public String getTitle() {
        return title;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getPath() {
        return path;
    }
}
