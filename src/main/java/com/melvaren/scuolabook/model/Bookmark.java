/*
 * Bookmark annotation that adds a label to the page, position, date, text, sync flag and action it
 * fills in from Annotation; the two shorter constructors both chain into the full one.
 */
package com.melvaren.scuolabook.model;

import java.util.Date;

public class Bookmark extends Annotation {

	private String label;
	
	/**
	 * Delegates to the full constructor, then sets the row id and book, which that constructor
	 * leaves unset.
	 */
	public Bookmark(long id, BookEntry book, String label, int page, int position, Date date, String text, boolean isSynced, Action action) {
		this(label, page, position, date, text, isSynced, action);
		
		this.id = id;
		this.book = book;
	}
	
	/**
	 * New bookmark at position 0 with the current date, empty text, unsynced and marked
	 * Action.ADD.
	 */
	public Bookmark(BookEntry book, int page, String label) {
		this(label, page, 0, new Date(), "", false, Action.ADD);
		this.book = book;
	}
	
	/**
	 * The terminated argument is stored in date and deviceId in text.
	 */
	public Bookmark(String label, int page, int position, Date terminated, String deviceId, boolean isSynced, Action action) {
		
		this.label = label;
		this.page = page;
		this.position = position;
		this.date = terminated;
		this.action = action;
		this.text = deviceId;
		this.synced = isSynced;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.BOOKMARK;
	}

	public String getLabel() {
		return label;
	}
}
