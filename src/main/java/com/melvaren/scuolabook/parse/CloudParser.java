package com.melvaren.scuolabook.parse;

import android.util.Log;

import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CloudParser extends XmlReader {
	/**
	 * Receives the parser's end event and the embedded files found while parsing.
	 */
	public static interface CloudListener {
		/**
		 * When the parsing has finished.
		 */
		public void onFinished();

		/**
		 * Called for each embedded file found while parsing.
		 * 
		 * @param bookId    the id of the item the file is embedded in.
		 * @param urlId     the id of the embedded file.
		 * @param url    the url of the file.
		 * @param md5    the md5 hash of the file.
		 */
		public void onEmbeddedFile(String bookId, String urlId, String url, String md5);
	}

	private CloudListener listener;

	/**
	 * Allows to build a Cloud change from parsed Cloud info.
	 * 
	 * @param item
	 * @return
	 */
	private Annotation buildChange(Map<String, String> item) {
		String userId = item.get("lastCommitter");
		int page = Integer.valueOf(item.get("page"));
		int revision = Integer.valueOf(item.get("revision"));
		Date commitDate = ViewUtils.parseDate(item.get("date"));
		Annotation.AnnotationType type = Annotation.AnnotationType.fromKey(item.get("type"));
		switch (type) {
			case BOOKMARK:
				String bookMarkLabel = item.get("label");
				return new Bookmark(bookMarkLabel, page, revision, commitDate, userId, true, Annotation.Action.UPDATE);
			case DRAWING:
				String urlImage = item.get("urlImage");
				String data = item.get("dataImage");
				String md5Image = item.get("md5Image");
				return new DrawingAnnotation(page, urlImage, data, md5Image, revision, commitDate, userId, true, Annotation.Action.UPDATE);
			case ANNOTATION:
				long idLong = Long.valueOf(item.get("id"));
				float x = Float.valueOf(item.get("x"));
				float y = Float.valueOf(item.get("y"));
				String text = item.get("text");
				return new BookItemFactory().newScoreEntry(idLong, page, text, x, y, revision, commitDate, userId, true, Annotation.Action.UPDATE);
			case QUIZ_ANSWER:
				String quizSetId = item.get("quizsetId");
				String result = item.get("result");
				boolean isQuizSetDelivered = Boolean.valueOf(item.get("isQuizsetDelivered"));				
				return new QuizAnswer(quizSetId, page, result, revision, commitDate, userId, isQuizSetDelivered, true);
			default:
				return null;
		}
	}

	private void notifyFinished() {
		if (listener != null) {
			listener.onFinished();
		}
	}

	private void parseChanges(ParseResult result, Node item) {
		// this sequence of calls lets you get again the item /cloud/items/item
		NodeList itemDescribers = item.getChildNodes();
		for (int i = 0; i < itemDescribers.getLength(); ++i) {
			Node childNode = itemDescribers.item(i);
			NodeList describers = childNode.getChildNodes();
			Map<String, String> itemMap = new HashMap<String, String>();
			for (int j = 0; j < describers.getLength(); ++j) {
				Node describer = describers.item(j);
				if (describer.getNodeName().equals("#text")) {
					continue;
				}
				if (describer.hasChildNodes()) {
					if (describer.getNodeName().equals("embeddedFiles") == false) {
						itemMap.put(describer.getNodeName(), describer.getFirstChild().getNodeValue());
					}
					else {
						parseEmbeddedFiles(itemMap.get("id"), describer);
					}
				}
			}
			// Only if the item is not empty (it can be empty), we try to parse it, and create a Cloud version of it.
			if (itemMap.isEmpty() == false && hasChildElement(childNode, "type")) {
				Annotation change = buildChange(itemMap);
				if (change != null) {
					result.add(change);
				}
			}
		}
	}

	private void notifyEmbeddedFile(String bookId, String urlId, String url, String md5) {
		if (listener != null) {
			listener.onEmbeddedFile(bookId, urlId, url, md5);
		}
	}

	private void parseEmbeddedFiles(String bookID, Node embeddedFilesNode) {
		NodeList embeddedFileList = embeddedFilesNode.getChildNodes();
		for (int k = 0; k < embeddedFileList.getLength(); k++) {
			if (embeddedFileList.item(k).hasChildNodes() == true) {
				NodeList embeddedFiles = embeddedFileList.item(k).getChildNodes();
				String urlId = "", md5 = "", url = "";
				for (int kk = 0; kk < embeddedFiles.getLength(); kk++) {
					Node embeddedFileChild = embeddedFiles.item(kk);
					if (embeddedFileChild.hasChildNodes() == true) {
						if (embeddedFileChild.getNodeName().equals("id")) {
							urlId = embeddedFileChild.getFirstChild().getNodeValue();
						}
						else if (embeddedFileChild.getNodeName().equals("url")) {
							url = embeddedFileChild.getFirstChild().getNodeValue();
						}
						else if (embeddedFileChild.getNodeName().equals("md5")) {
							md5 = embeddedFileChild.getFirstChild().getNodeValue();
						}
					}
				}
				notifyEmbeddedFile(bookID, urlId, url, md5);
			}
		}
	}

	public void setListener(CloudListener listener) {
		this.listener = listener;
	}

	public ParseResult parseCloud(String xml) throws ContentException, SAXException {
		checkError(xml);

		NodeList cloudFile = parseChildElements(xml, "cloud");
		String modus = "";
		String bookId = "";
		String timestamp = "";
		Node items = null;

		for (int i = 0; i < cloudFile.getLength(); ++i) {
			Node row = cloudFile.item(i);
			if (row.getNodeType() == Node.ELEMENT_NODE) {
				if (row.getNodeName().equals("modus") == true) {
					modus = row.getFirstChild().getNodeValue();
				}
				else if (row.getNodeName().equals("timestamp") == true) {
					timestamp = row.getFirstChild().getNodeValue();
				}
				else if (row.getNodeName().equals("bookId") == true) {
					bookId = row.getFirstChild().getNodeValue();
				}
				else if (row.getNodeName().equals("items") == true) {
					items = row;
				}
			}
		}

		ParseResult result = new ParseResult(modus, bookId, timestamp);
		/*
		 * Parse the 'items' node of the XML, containing the cloud items.
		 */
		if (items != null) {
			parseChanges(result, items);
		}
		notifyFinished();
		return result;
	}
}
