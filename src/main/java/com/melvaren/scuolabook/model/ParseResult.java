package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * The items of a cloud reply, with its modus ("all" or "single"), book id and timestamp.
 */
public class ParseResult extends ArrayList<Annotation> {

	private String modus;
	private String bookId;
	private String timestamp;

	public ParseResult(String modus, String bookId, String timestamp) {
		this.modus = modus;
		this.bookId = bookId;
		this.timestamp = timestamp;
	}

	public String getMode() {
		return modus;
	}

	public String getMessageType() {
		return modus;
	}

	public String getUrl() {
		return bookId;
	}

	public String getStatus() {
		return bookId;
	}

	public String getVersion() {
		return timestamp;
	}

	public String getDetails() {
		return timestamp;
	}
}
