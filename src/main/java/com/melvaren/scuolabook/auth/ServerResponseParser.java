/*
 * Turns XML server replies into field maps, quiz maps and ProductInfo lists. Each public method
 * parses the whole body again with parseXml, takes the children of the first element with a chosen
 * tag through findElements, and reads them. A body that is not well-formed XML, or that lacks the
 * tag, gives an empty map or list, or false from hasBook, rather than an exception. readBookInfo,
 * readCover and readManifest share one field-reading loop under different tags.
 */
package com.melvaren.scuolabook.auth;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.melvaren.scuolabook.model.ProductInfo;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Singleton
@SuppressLint("DefaultLocale")
public class ServerResponseParser implements BookDataSource {

	/**
	 * Returns 0 when the node has no child or its text is not an integer:
	 * <bookVersion>7</bookVersion> gives 7, and <bookVersion/> gives 0.
	 */
	private int readIntValue(Node node) {
		try {
			Node val = node.getFirstChild();
			return Integer.parseInt(val.getNodeValue());
		} catch (Exception e) {
			return 0;
		}
	}

	// Returns the children of the first element with the given tag, or null
	private static NodeList findElements(String body, String nodeName) {
		// Null covers three cases: a body that cannot be parsed, a tag that is absent, or a first
		// match with no children.
		Document doc = parseXml(body);
		if (doc == null) {
			return null;
		}
		// getElementsByTagName searches the whole document in document order, so the tag may sit
		// at any depth.
		NodeList items = doc.getElementsByTagName(nodeName);
		if (items == null) {
			return null;
		}
		Node error = items.item(0);
		if (error == null || !error.hasChildNodes()) {
			return null;
		}
		// The children include whitespace text nodes, so callers filter by node type or by name.
		return error.getChildNodes();
	}

	/**
	 * Yields the first child of the first errorMessage element, which may be a text node, or null.
	 */
	private Node findErrorNode(String body) {
		NodeList list = findElements(body, "errorMessage");
		if (list == null) {
			return null;
		}
		return list.item(0);
	}

	/**
	 * Maps the name attribute of each field element under the first result element to that
	 * element's text content; a repeated name keeps the last value. Example: <result><field
	 * name="a">1</field></result> gives {a=1}.
	 */
	public static HashMap<String, String> parseFields(String body) throws ParserConfigurationException {
		TextUtils.isEmpty(body);
		NodeList list = findElements(body, "result");

		HashMap<String, String> fields = new HashMap<String, String>();
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node item = list.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String nodeName = item.getNodeName();

				if (nodeName.equals("field")) {
					// Each field element is expected to carry a name attribute; getTextContent
					// joins the text of all its descendants.
					String name = item.getAttributes().getNamedItem("name").getNodeValue();
					fields.put(name, item.getTextContent());
				}
			}
		}
		return fields;
	}

	/**
	 * A new DocumentBuilder comes from the ViewUtils factory on each call; parse errors are
	 * printed and give null. The body is encoded with the platform default charset.
	 */
	private static Document parseXml(String body) {
		Document doc = null;
		DocumentBuilderFactory dbFactory = ViewUtils.createSecureDocumentBuilderFactory();
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(new ByteArrayInputStream(body.getBytes()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}

	@Override
	public HashMap<String, String> readBookInfo(String responseText) throws ParserConfigurationException {
		return parseFields(responseText);
	}

	@Override
	public HashMap<String, String> readCover(String body) {
		// Same loop as parseFields, but under the first register element.
		NodeList list = findElements(body, "register");

		HashMap<String, String> fields = new HashMap<String, String>();
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node item = list.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String nodeName = item.getNodeName();

				if (nodeName.equals("field")) {
					String name = item.getAttributes().getNamedItem("name").getNodeValue();
					fields.put(name, item.getTextContent());
				}
			}
		}

		return fields;
	}

	@Override
	public List<ProductInfo> readTopics(String body) {
		// Reads the children of the first library element. androidAppRelease becomes a
		// ProductInfo(0) that carries only a version. Each element child of books becomes
		// a ProductInfo(1). The list keeps document order.
		NodeList items = findElements(body, "library");

		List<ProductInfo> topics = new ArrayList<>();
		if (items == null) {
			return topics;
		}

		for (int i = 0; i < items.getLength(); i++) {
			Node version = items.item(i);

			if (version.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (version.getNodeName().equals("androidAppRelease")) {
				ProductInfo info = new ProductInfo(0);
				String appVersion = version.getFirstChild().getNodeValue();
				info.setVersion(appVersion);

				topics.add(info);
			} else if (version.getNodeName().equals("books")) {
				NodeList books = version.getChildNodes();

				for (int j = 0; j < books.getLength(); j++) {
					// Every element child of books adds one ProductInfo.
					Node node = books.item(j);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					NodeList nodes = node.getChildNodes();
					ProductInfo info = new ProductInfo(1);
					// Children with other names, including whitespace text, are skipped; a
					// repeated id or version overwrites the earlier one.
					for (int k = 0; k < nodes.getLength(); k++) {
						Node child = nodes.item(k);
						if (child.getNodeName().equals("id")) {
							info.setRef(child.getFirstChild().getNodeValue());
						} else if (child.getNodeName().equals("version")) {
							info.setVersion(child.getFirstChild().getNodeValue());
						} else if (child.getNodeName().equals("bookVersion")) {
							// Empty or non-numeric values reach these setters as 0 through
							// readIntValue.
							info.ignoreBookVersion(readIntValue(child));
						} else if (child.getNodeName().equals("instrumentsVersion")) {
							info.ignoreInstrumentsVersion(readIntValue(child));
						} else if (child.getNodeName().equals("spineVersion") || child.getNodeName().equals("itemsVersion")) {
							info.ignoreSpineOrItemsVersion(readIntValue(child));
						} else if (child.getNodeName().equals("blocksVersion")) {
							info.ignoreBlocksVersion(readIntValue(child));
						} else if (child.getNodeName().equals("assetsVersion")) {
							info.ignoreAssetsVersion(readIntValue(child));
						}
					}
					topics.add(info);
				}
			}
		}

		return topics;
	}

	@Override
	public boolean hasBook(String body) {
		// True exactly when the reply has an errorMessage element with content.
		return findErrorNode(body) != null;
	}

	@Override
	public HashMap<String, String> readQuizInfo(String body) {
		// An error element with children takes priority; the first item element's children are
		// read only when there is none.
		String tag = "error";
		NodeList items = findElements(body, tag);

		if (items == null) {
			tag = "item";
			items = findElements(body, tag);
		}

		HashMap<String, String> locator = new HashMap<String, String>();
		if (items == null) {
			return locator;
		}
		for (int i = 0; i < items.getLength(); i++) {
			Node current = items.item(i);

			String nodeName = current.getNodeName();
			if (current.getNodeType() == Node.ELEMENT_NODE && current.hasChildNodes()) {
				// Each element child is keyed by its tag and maps to its first child's value; a
				// repeated tag keeps the last value. Example: <item><score>3</score></item> gives
				// {score=3}.
				String nodeValue = current.getChildNodes().item(0).getNodeValue();
				locator.put(nodeName, nodeValue);
			}
		}
		return locator;
	}

	@Override
	public HashMap<String, String> readManifest(String body) {
		// Same loop as parseFields, under the first session element.
		NodeList list = findElements(body, "session");

		HashMap<String, String> fields = new HashMap<>();
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node item = list.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String nodeName = item.getNodeName();

				if (nodeName.equals("field")) {
					String name = item.getAttributes().getNamedItem("name").getNodeValue();
					fields.put(name, item.getTextContent());
				}
			}
		}
		return fields;
	}
}
