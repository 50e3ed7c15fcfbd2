/*
 * Helpers shared by the XML readers. parseChildElements turns an XML string into the child nodes
 * of the first element with a given tag, and the other methods read values from those nodes or
 * from tag-to-text maps. Subclasses call parseChildElements once per document and walk the
 * returned list themselves.
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlReader {

    /**
     * Returns 0 when the key is absent. Text that is present must be an integer, or
     * Integer.valueOf throws NumberFormatException.
     */
    protected int getInt(Map<String, String> attributes, String key) {
        int result = 0;

        if (attributes.containsKey(key)) {
            result = Integer.valueOf(attributes.get(key));
        }

        return result;
    }

    /**
     * Returns null when the parser cannot be configured, the bytes cannot be read, no element
     * named name exists, or that element has no children. A malformed document throws SAXException
     * to the caller. The element is searched at any depth and only the first match is used. The
     * returned list also holds text nodes such as indentation, so callers filter by node type.
     */
    protected NodeList parseChildElements(String xml_str, String name) throws SAXException {

        Document doc = null;

        try {
            DocumentBuilderFactory factory = ViewUtils.createSecureDocumentBuilderFactory();
            factory.setNamespaceAware(false);
            factory.setValidating(false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(xml_str.getBytes("UTF-8")));

            if (doc == null) {
                return null;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        NodeList rootTagList = doc.getElementsByTagName(name);
        if (rootTagList != null) {
            Node rootNode = rootTagList.item(0);
            if (rootNode != null && rootNode.hasChildNodes()) {
                NodeList childrenTagList = rootNode.getChildNodes();
                return childrenTagList;
            }
        }

        return null;
    }

    /**
     * Returns true when the document has no errorMessage element or that element is empty.
     * Otherwise it throws ContentException carrying the value of the element's first child node,
     * which is the text for a text child and null for an element child.
     */
    protected boolean checkError(String xmlStr) throws ContentException, SAXException {
        NodeList error = parseChildElements(xmlStr, "errorMessage");

        if (error == null) {
            return true;
        } else {
            Node err = error.item(0);
            if (err != null) {
                throw new ContentException(err.getNodeValue());
            }
        }
        return false;
    }

    /**
     * Searches all descendants, not only direct children. item must be an Element, or the cast
     * throws ClassCastException.
     */
    protected boolean hasChildElement(Node item, String tag) {
        return ((Element) item).getElementsByTagName(tag).getLength() > 0;

    }

    protected String getStringOrNull(Map<String, String> attributes, String key) {
        String result = null;

        if (attributes.containsKey(key)) {
            result = attributes.get(key);
        }

        return result;
    }
}
