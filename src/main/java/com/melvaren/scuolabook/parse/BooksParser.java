/*
 * Turns the "book" elements under "result" into a BookEntryList. For each book, parseBook walks
 * the child elements, reads each one's "name" attribute and hands the element to the BookBuilder
 * method chosen by that name. The account session and file store are passed on to the builder. A
 * book is dropped if its build fails, if its key is empty or equals "none", or if parsing throws
 * one of the caught exceptions; the other books are still returned.
 */
package com.melvaren.scuolabook.parse;

import android.text.TextUtils;

import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.builder.BookBuilder;
import com.melvaren.scuolabook.exception.DataException;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.InvalidObjectException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BooksParser extends XmlReader {
	private AccountSession database;
	private FileStore preferences;

	public BooksParser(AccountSession database, FileStore preferences) {
		super();
		this.database = database;
		this.preferences = preferences;
	}

	private BookEntry parseBook(Node bookFile) throws InvalidObjectException, DataException {
		NodeList bookProperties = bookFile.getChildNodes();
		// A new builder is created for each book, so values from one book never carry over into
		// the next.
		BookBuilder builder = new BookBuilder(database, preferences);
		for (int i = 0; i < bookProperties.getLength(); ++i) {
			Node child = bookProperties.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = child.getAttributes();
				// Each child element must have a "name" attribute. Without it, getNamedItem
				// returns null and the resulting NullPointerException reaches parseBooks, which
				// drops the book. Names not listed below are ignored.
				String name = attributes.getNamedItem("name").getNodeValue();
				if (name.equals("bookId") || name.equals("title") || name.equals("author") || name.equals("publisher")) {
					builder.putText(name, child);
				}
				else if (name.equals("numPages")) {
					builder.putInteger(name, child, 0);
				}
				else if (name.equals("weight")) {
					builder.putFloat(name, child);
				}
				else if (name.equals("version") || name.equals("bookVersion") || name.equals("plusVersion")) {
					builder.putInteger(name, child, 0);
				}
				else if (name.equals("spineVersion") || name.equals("itemsVersion") || name.equals("blocksVersion") || name.equals("instrumentsVersion") || name.equals("assetsVersion") || name.equals("quizVersion")) {
					builder.putInteger(name, child, 1);
				}
				else if (name.equals("fileFormat") || name.equals("bookFormat") || name.equals("DRMType")) {
					builder.putText(name, child);
				}
				else if (name.equals("bookFileURL") || name.equals("plusFileURL")) {
					// The URL builders get the element's whole attribute map, not only the element
					// itself.
					builder.putFileUrl(name, child, attributes);
				}
				else if (name.equals("image") || name.equals("image700")) {
					builder.putImageUrl(name, child, attributes);
				}
				else if (name.equals("quizFileURL")) {
					builder.putQuizUrl(name, child, attributes);
				}
			}
		}
		// Any exception from build is passed to ViewUtils.handleException and null is returned,
		// which parseBooks treats as a book to skip.
		try {
			return builder.build();
		}
		catch (Exception e) {
			ViewUtils.handleException(e);
			return null;
		}
	}

	public BookEntryList parseBooks(String xml) throws SAXException {
		NodeList nodes = parseChildElements(xml, "result");
		BookEntryList entries = new BookEntryList();
		// A missing "result" element is reported as a SAXException, not returned as an empty list.
		if (nodes == null) throw new SAXException("No key: result found");

		for (int i = 0; i < nodes.getLength(); ++i) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
				try {
					BookEntry entry = parseBook(node);
					if (entry != null) {
						// TextUtils.isEmpty is true for a null key as well as for "", so both
						// cases are skipped.
						if (!TextUtils.isEmpty(entry.getKey())) {
							if (!entry.getKey().equals("none")) {
								entries.add(entry);
							}
						}
					}
				}
				catch (InvalidObjectException e) {
					e.printStackTrace();
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
				catch (DataException d) {
					d.printStackTrace();
				}
			}
		}
		return entries;
	}
}
