/*
 * Reads a book collection's XML files through a FileStore and turns them into model objects:
 * assets.xml into an AssetIndex, an items file into a NodeMap of ItemNode trees, and a pages file
 * into a list of Chapter objects with their media items. Each public load method reads text from
 * the store and hands it to a private parse method, which uses the inherited parseChildElements to
 * reach the children of the first items element. When parsing fails with SAXException, the loaders
 * delete the file that failed. One ContentItemFactory, created with the reader, builds every media
 * item.
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.builder.ContentItemFactory;
import com.melvaren.scuolabook.model.AssetIndex;
import com.melvaren.scuolabook.model.AttributeMap;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.ItemNode;
import com.melvaren.scuolabook.model.NodeMap;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * classe responsabile del parsing degli asset, degli item e delle pagine
 */
public class BookXmlReader extends XmlReader {

    /**
     * Used for every existence check, read, write and delete; it is set once in the constructor
     * and never replaced.
     */
    private FileStore source;
    /**
     * Shared by every parseContents call to build the MediaItem for each m_content element.
     */
    private ContentItemFactory pageFactory;

    public BookXmlReader(FileStore source) {
        this.source = source;
        this.pageFactory = new ContentItemFactory();
    }

    /**
     * Flattens one asset or subitem element into an ItemNode. The id and order attributes must be
     * present, or the lookup throws NullPointerException. Each child element with content adds its
     * first text under its tag name, and empty child elements are skipped.
     */
    private ItemNode parseAssetNode(Node n) {

        ItemNode root = new ItemNode();

        NamedNodeMap nodeMap = n.getAttributes();
        root.put("id", nodeMap.getNamedItem("id").getNodeValue());
        root.put("order", nodeMap.getNamedItem("order").getNodeValue());

        NodeList childs = n.getChildNodes();
        for (int i = 0; i < childs.getLength(); ++i) {
            Node child = childs.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE && child.hasChildNodes()) {
                // Only the first child node's value is stored, so an element whose first child is
                // itself an element stores null.
                root.put(child.getNodeName(), child.getFirstChild().getNodeValue());
            }
        }

        return root;
    }

    /**
     * Builds one MediaItem for each m_content element in the list and ignores every other node.
     * The child elements of each m_content that have content are gathered as tag-to-first-text
     * pairs, and a later tag with the same name replaces an earlier one. The factory then receives
     * the type, title, sub_id, url, landing_page and tooltip values. Missing strings arrive as
     * null and a missing landing_page as 0.
     */
    private List<MediaItem> parseContents(String basePath, NodeList nodes) {
        List<MediaItem> results = new ArrayList<MediaItem>();

        for (int i = 0; i < nodes.getLength(); ++i) {

            Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {

                if (n.getNodeName().equals("m_content")) {

                    Map<String, String> attributes = new HashMap<String, String>();
                    NodeList childs = n.getChildNodes();

                    for (int j = 0; j < childs.getLength(); ++j) {

                        Node child = childs.item(j);

                        if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {

                            if (child.hasChildNodes()) {
                                attributes.put(child.getNodeName(), child.getFirstChild().getNodeValue());
                            }

                            // These two checks only print to standard error and change none of the
                            // collected values.
                            if (child.hasChildNodes() && child.getFirstChild().getNodeValue() == null) {
                                System.err.println("node NULL");
                            }
                            if (child.hasChildNodes() && child.getFirstChild().getNodeValue() != null && child.getFirstChild().getNodeValue().equalsIgnoreCase("html5")) {
                                System.err.println("");
                            }

                        }
                    }

                    // ElementType.fromTag receives null when the m_content had no type child with
                    // content.
                    results.add(pageFactory.newContentItem(
                            basePath, ElementType.fromTag(attributes.get("type")),
                            getStringOrNull(attributes, "title"),
                            getStringOrNull(attributes, "sub_id"),
                            getStringOrNull(attributes, "url"),
                            getInt(attributes, "landing_page"),
                            getStringOrNull(attributes, "tooltip")));
                }
            }
        }

        return results;
    }

    /**
     * basepath holds the XML text that loadItems reads and is parsed as such. Returns an empty
     * NodeMap when the document has no items element or it is empty. Each item element becomes an
     * ItemNode. Its subitem children are flattened by parseAssetNode and added as children, and
     * its other child elements with content are stored by tag name. The ItemNode is then filed
     * under the item's id attribute.
     */
    private NodeMap parseItems(String basepath) throws SAXException {

        NodeMap results = new NodeMap();

        NodeList m_items = parseChildElements(basepath, "items");

        if (m_items == null) {
            return results;
        }

        for (int i = 0; i < m_items.getLength(); ++i) {

            Node n = m_items.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("item")) {
                    ItemNode item = new ItemNode();
                    NodeList items = n.getChildNodes();
                    for (int j = 0; j < items.getLength(); ++j) {
                        Node child = items.item(j);

                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            if (child.getNodeName().equals("subitem")) {
                                item.addChild(parseAssetNode(child));
                            } else {
                                if (child.hasChildNodes()) {
                                    item.put(child.getNodeName(), child.getFirstChild().getNodeValue());
                                }
                            }
                        }
                    }

                    // A missing id attribute makes getNamedItem return null, and this line then
                    // throws NullPointerException.
                    results.put(n.getAttributes().getNamedItem("id").getNodeValue(), item);
                }
            }
        }
        return results;
    }

    /**
     * Turns each item element under the first items element into a Chapter. It reads the page,
     * page_label, title and icon_name children, the two corner points and the multimedia_content
     * list, and it ignores unknown child tags. Fields absent from an item keep the defaults set
     * below, so an item without a page element gets index -1 and zero coordinates.
     */
    private List<Chapter> parsePages(String basePath, String xml) throws SAXException {

        List<Chapter> results = new ArrayList<Chapter>();

        NodeList pages = parseChildElements(xml, "items");

        if (pages == null) {
            return results;
        }

        for (int i = 0; i < pages.getLength(); ++i) {

            Node n = pages.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("item")) {

                    int idx = -1;
                    String title = "";
                    String pageLabel = "";
                    String iconName = "";
                    float left = 0F, bottom = 0F, right = 0F, top = 0F;
                    // Stays null, and reaches setItems as null, when the item has no
                    // multimedia_content element.
                    List<MediaItem> pageItems = null;

                    NodeList pageInfoList = n.getChildNodes();

                    for (int j = 0; j < pageInfoList.getLength(); ++j) {
                        Node pageInfo = pageInfoList.item(j);

                        if (pageInfo.getNodeType() == Node.ELEMENT_NODE) {
                            if (pageInfo.getNodeName().equals("page")) {
                                // page and icon_name must hold text. An empty element throws
                                // NullPointerException, and non-numeric page text throws
                                // NumberFormatException.
                                idx = Integer.valueOf(pageInfo.getFirstChild().getNodeValue());
                            } else if (pageInfo.getNodeName().equals("page_label")) {
                                // An empty page_label falls back to the index read so far, so the
                                // result depends on element order: after <page>12</page> it
                                // becomes "12", but before any page element it becomes "-1".
                                pageLabel = pageInfo.getFirstChild() != null ? pageInfo.getFirstChild().getNodeValue() : "" + idx;
                            } else if (pageInfo.getNodeName().equals("title")) {
                                if (pageInfo.hasChildNodes()) {
                                    title = pageInfo.getFirstChild().getNodeValue();
                                }
                            } else if (pageInfo.getNodeName().equals("icon_name")) {
                                iconName = pageInfo.getFirstChild().getNodeValue();
                            } else if (pageInfo.getNodeName().equals("top_left")) {
                                // In top_left, x sets left and y sets top; in bottom_right below,
                                // x sets right and y sets bottom. A missing x or y leaves that
                                // coordinate at 0.
                                NodeList points = pageInfo.getChildNodes();
                                for (int k = 0; k < points.getLength(); ++k) {
                                    Node point = points.item(k);

                                    if (point.getNodeType() == Node.ELEMENT_NODE) {
                                        if (point.getNodeName().equals("x")) {
                                            left = Float.valueOf(point.getFirstChild().getNodeValue());
                                        } else if (point.getNodeName().equals("y")) {
                                            top = Float.valueOf(point.getFirstChild().getNodeValue());
                                        }
                                    }
                                }
                            } else if (pageInfo.getNodeName().equals("bottom_right")) {
                                NodeList points = pageInfo.getChildNodes();
                                for (int k = 0; k < points.getLength(); ++k) {
                                    Node point = points.item(k);

                                    if (point.getNodeType() == Node.ELEMENT_NODE) {
                                        if (point.getNodeName().equals("x")) {
                                            right = Float.valueOf(point.getFirstChild().getNodeValue());
                                        } else if (point.getNodeName().equals("y")) {
                                            bottom = Float.valueOf(point.getFirstChild().getNodeValue());
                                        }
                                    }
                                }
                            } else if (pageInfo.getNodeName().equals("multimedia_content")) {
                                pageItems = parseContents(basePath, pageInfo.getChildNodes());
                            }
                        }
                    }

                    // The constructor takes the coordinates in left, top, right, bottom order,
                    // which differs from the order of the declaration above.
                    Chapter page = new Chapter(title, idx, pageLabel, iconName, left, top, right, bottom);
                    page.setItems(pageItems);
                    results.add(page);
                }
            }
        }

        return results;
    }

    /**
     * carica gli asset
     *
     * @param basePath percorso della collection
     * @return la mappa degli asset
     */
    public AssetIndex loadAssets(String basePath) {

        // The file names are appended to basePath by plain concatenation, so basePath needs a
        // trailing separator: "books/1/" gives "books/1/assets.xml".
        String filepath = basePath + "assets.xml";
        String filepath_new = basePath + "assets_new.xml";

        AssetIndex results = new AssetIndex();

        // Without assets.xml the empty index is returned and assets_new.xml is never examined.
        if (!source.isFile2(filepath)) {
            return results;
        }

        AssetsParser assets_parser = new AssetsParser();

        try {

            results = assets_parser.parseAssets(source.readText(filepath));

            // file new_asset esiste?
            if (source.isFile2(filepath_new)) {

                String new_assets_xml = source.readText(filepath_new);
                HashMap<String, AttributeMap> new_asset_list = assets_parser.parseAssets(new_assets_xml);
                // Stays true only while no asset in the current file has a lower version than its
                // entry in the new file. Assets that appear only in the new file do not affect it.
                boolean lockEquals = true;

                // check versione asset
                for (Map.Entry<String, AttributeMap> asset : results.entrySet()) {

                    String id = asset.getKey();
                    AttributeMap value = asset.getValue();
                    AttributeMap upgradeValue = new_asset_list.get(id);
                    // An asset the new file no longer lists has no newer version.
                    if (upgradeValue == null) {
                        continue;
                    }
                    // Both versions are cast to String and parsed as integers. Non-numeric text
                    // throws NumberFormatException, which neither catch clause below handles.
                    int version = Integer.valueOf((String) value.get("version"));
                    int upgradeVersion = Integer.valueOf((String) upgradeValue.get("version"));
                    if (version < upgradeVersion) { // upgrade
                        lockEquals = false;
                        // The current entry keeps its own values and gains the new file's map
                        // under revision. For version "3" here and "5" in the new file, the entry
                        // gains revision and both files stay on disk.
                        value.put("revision", upgradeValue);
                    }
                }

                if (lockEquals) { // sono uguali -> no upgrade
                    // When no asset is newer, the new text overwrites assets.xml and
                    // assets_new.xml is removed. The returned index is still the one parsed from
                    // the old text.
                    source.writeText(filepath, new_assets_xml);
                    source.deleteFile(filepath_new);
                }
            }
        } catch (SAXException e) {
            // A parse failure in either file deletes both, so the next call finds no assets.xml
            // and returns an empty index. results holds whatever was assigned before the failure:
            // the old file's index if only the new file failed, or the empty index if assets.xml
            // itself failed.
            ViewUtils.handleException(e);
            // reset
            source.deleteFile(filepath);
            source.deleteFile(filepath_new);
        } catch (IOException e) {
            ViewUtils.handleException(e);
        }

        return results;
    }

    /**
     * Returns null, not an empty map, when the file is missing or cannot be read or parsed. A
     * parse failure also deletes the file.
     */
    public NodeMap loadItems(String basePath, String filepath) {
        String path = basePath + filepath;

        if (!source.isFile2(path)) {
            return null;
        }

        try {
            return parseItems(source.readText(basePath + filepath));
        } catch (SAXException e) {
            source.deleteFile(basePath + filepath);
            ViewUtils.handleException(e);
        } catch (IOException e) {
            ViewUtils.handleException(e);
        }

        return null;
    }

    /**
     * Does not check first that the file exists. A read failure is printed and a parse failure
     * deletes the file, and both yield the empty list. An empty list also comes back when the file
     * has no items element.
     */
    public List<Chapter> loadPages(String basePath, String filepath) {
        String path = basePath + filepath;
        List<Chapter> chapters = new ArrayList<Chapter>();
        try {
            chapters = parsePages(basePath, source.readText(path));
        } catch (SAXException e) {
            source.deleteFile(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chapters;
    }
}
