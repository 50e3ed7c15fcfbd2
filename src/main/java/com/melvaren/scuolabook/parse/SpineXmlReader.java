/*
 * Reads a book's spine.xml through a FileStore. readPageLabels maps page numbers to labels, and
 * readSections builds a sorted CommentList of section entries, each with its page, title and
 * nesting depth. Both methods append spine.xml to the given prefix and use the inherited
 * parseChildElements to reach the children of the first labels or sections element. When no store
 * was passed to the constructor, whichever method runs first creates a LocalFileStore and keeps it
 * for later calls.
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.CommentList;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * classe responsabile del parsing degli elementi previsti nel formato spine
 */
public class SpineXmlReader extends XmlReader {

    private FileStore source;

    public SpineXmlReader(FileStore source) {
        this.source = source;
    }

    /**
     * Adds a Comment for a section element, and recursively one at level + 1 for each nested
     * section that has children. Any other node is ignored, which lets readSections pass
     * whitespace text nodes straight in. A nested section is added before its parent, because the
     * recursion runs while the parent's own fields are still being collected. The page child must
     * hold an integer: without it Integer.valueOf(null) throws NumberFormatException.
     */
    private void addSection(CommentList sections, Node n, int level) {

        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("section")) {

            NodeList properties = n.getChildNodes();
            Map<String, String> values = new HashMap<String, String>();

            for (int i = 0; i < properties.getLength(); ++i) {
                Node item = properties.item(i);

                if (item.getNodeType() == Node.ELEMENT_NODE && item.hasChildNodes()) {
                    if (item.getNodeName().equals("section")) {
                        addSection(sections, item, level + 1);
                    } else {
                        values.put(item.getNodeName(), item.getFirstChild().getNodeValue());
                    }
                }
            }

            Comment comment = new Comment(
                    Integer.valueOf(values.get("page")),
                    values.get("title"),
                    level);
            sections.add(comment);
        }
    }

    /**
     * Returns null when there is no labels element or a read or parse error occurs, and a map
     * otherwise. Unlike readSections, it does not check that the file exists. A label without a
     * page element is stored under page 0, and a later label for the same page replaces the
     * earlier one.
     */
    public IdNameMap readPageLabels(String filePath) {

        try {
            if (source == null) {
                source = new LocalFileStore();
            }

            NodeList labels = parseChildElements(source.readText(filePath + "spine.xml"), "labels");
            if (labels != null) {
                HashMap<Integer, String> results = new HashMap<Integer, String>();

                for (int i = 0; i < labels.getLength(); ++i) {
                    Node m_labels = labels.item(i);

                    if (m_labels.getNodeType() == Node.ELEMENT_NODE && m_labels.getNodeName().equals("label")) {

                        NodeList m_label = m_labels.getChildNodes();

                        String pageLabel = "";
                        int page = 0;

                        for (int j = 0; j < m_label.getLength(); ++j) {
                            Node pageInfo = m_label.item(j);

                            if (pageInfo.getNodeType() == Node.ELEMENT_NODE) {
                                if (pageInfo.getNodeName().equals("page")) {
                                    page = Integer.valueOf(pageInfo.getFirstChild().getNodeValue());
                                } else if (pageInfo.getNodeName().equals("page_label")) {
                                    pageLabel = (pageInfo.hasChildNodes()) ? pageInfo.getFirstChild().getNodeValue() : "";
                                }
                            }
                        }
                        results.put(page, pageLabel);
                    }
                }

                return new IdNameMap(results);
            }
        } catch (SAXException | IOException e) {
            ViewUtils.handleException(e);
        }

        return null;
    }

    public CommentList readSections(String basePath) {
        CommentList result = new CommentList();

        try {
            // As in readPageLabels, a reader built without a store reads through a local store.
            if (source == null) {
                source = new LocalFileStore();
            }
            // A missing spine.xml gives an empty list. A read failure is reported and the list is
            // still sorted and returned.
            if (source.isFile2(basePath + "spine.xml")) {
                try {

                    NodeList sectionList = parseChildElements(source.readText(basePath + "spine.xml"), "sections");
                    if (sectionList != null) {
                        for (int i = 0; i < sectionList.getLength(); ++i) {
                            Node container = sectionList.item(i);
                            addSection(result, container, 0);
                        }
                    }

                } catch (IOException e) {
                    ViewUtils.handleException(e);
                }

                // sort
                Collections.sort(result, new Comparator<Comment>() {

                    @Override
                    public int compare(Comment lhs, Comment rhs) {

                        // Orders by page, then by getPosition for equal pages. Collections.sort is
                        // stable, so entries equal on both keys keep their insertion order, which
                        // places nested sections ahead of their parent.
                        Integer l = lhs.getPage(), r = rhs.getPage();
                        Integer ll = lhs.getPosition(), rr = rhs.getPosition();

                        if (l.equals(r)) {
                            return ll.compareTo(rr);
                        } else {
                            return l.compareTo(r);
                        }
                    }
                });
            }
        } catch (SAXException e) {
            ViewUtils.handleException(e);
        }

        return result;
    }
}
