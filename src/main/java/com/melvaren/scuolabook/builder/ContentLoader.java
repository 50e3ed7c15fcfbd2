/*
 * Loads the media contents of a book stored under a directory and groups its pages into sections.
 * loadContents first reads one item index per media type into fields and the asset index, then
 * parses blocks.xml into sections and items.xml into pages. It gives each page item its list of
 * MediaAsset objects, chosen by item type, then adds each page to the sections that hold it and
 * sums asset sizes per section. The index fields are state shared between loadContents and
 * createItemFiles, so they must be loaded before any item's files are made.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.AssetIndex;
import com.melvaren.scuolabook.model.AttributeMap;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.ItemNode;
import com.melvaren.scuolabook.model.NodeMap;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;
import com.melvaren.scuolabook.parse.BlocksParser;
import com.melvaren.scuolabook.parse.BookXmlReader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Loads the contents of a book and groups them into sections
 */
public class ContentLoader {

    static {
        // The string is discarded, so this line leaves no state behind.
        ContentLoader.class.toString();
    }

    private FileStore storage;
    /**
     * Each index maps an item code to its node. They are filled by loadIndexes and read by
     * createItemFiles.
     */
    private NodeMap audioIndex, videoIndex,
            galleryIndex, docIndex, updateIndex,
            quizIndex, downloadIndex, noteIndex, zoomIndex;
    /**
     * Maps an asset id ("code/id", a src value or "folder.zip") to attributes that include the
     * "page" and "size" strings.
     */
    private AssetIndex fileIndex;
    private BookXmlReader reader;

    public ContentLoader(FileStore storage) {
        this.storage = storage;
        this.reader = new BookXmlReader(storage);
    }

    private MediaAsset newFileEntry(MediaItem contentItem,
                                    AttributeMap attr, ItemNode dato, String id) {

        String bookDir = contentItem.getBaseDirectory();
        // For example, base "books/1" and id "a.mp3" give "books/1/a.mp3".
        String fullPath = bookDir + '/' + id;
        return new MediaAsset(storage, fullPath, attr, dato);
    }

    private MediaAsset newFileEntryForSource(MediaItem contentItem,
                                             AssetIndex index, ItemNode dato) {

        String id = String.valueOf(dato.get("src"));
        // Attributes are null when no index is passed, as for download, quiz and note items, or
        // when the id is not in it.
        AttributeMap attr = index != null && index.containsKey(id)
                ? index.get(id) : null;
        return newFileEntry(contentItem, attr, dato, id);
    }

    private List<MediaAsset> createItemFiles(MediaItem item) {

        // DOWNLOAD, QUIZ and NOTE pass no asset index, so their assets carry no attributes. HTML5
        // looks up one zip, and any other type gets an empty list.
        switch (item.getType()) {
            case AUDIO:
                return createIndexFiles(item, fileIndex, audioIndex);
            case VIDEO:
                return createIndexFiles(item, fileIndex, videoIndex);
            case GALLERY:
                return createIndexFiles(item, fileIndex, galleryIndex);
            case ZOOM:
                return createIndexFiles(item, fileIndex, zoomIndex);
            case DOCUMENT:
                return createIndexFiles(item, fileIndex, docIndex);
            case UPDATE:
                return createIndexFiles(item, fileIndex, updateIndex);
            case DOWNLOAD:
                return createIndexFiles(item, null, downloadIndex);
            case HTML5:
                return createZipFiles(item, fileIndex);
            case QUIZ:
                return createIndexFiles(item, null, quizIndex);
            case NOTE:
                return createIndexFiles(item, null, noteIndex);
            default:
                return new ArrayList<>();
        }
    }

    private List<MediaAsset> createZipFiles(MediaItem item, AssetIndex index) {

        // A link naming folder "ch1" is looked up as "ch1.zip". Because fileIndex is dereferenced
        // without a check, it must be loaded first.
        String id = ViewUtils.extractFolderName(item.getLink()) + ".zip";
        List<MediaAsset> items = new ArrayList<>();
        if (index.containsKey(id)) {
            AttributeMap attr = index.get(id);
            String fullPath = item.getBaseDirectory() + '/' + item.getLink();
            MediaAsset file = new MediaAsset(storage, fullPath, attr, null);
            items.add(file);
        }
        return items;
    }

    private List<MediaAsset> createIndexFiles(MediaItem item,
                                              AssetIndex fileIndex, NodeMap index) {
        List<MediaAsset> items = new ArrayList<>();
        // An item whose code has no node in its type index gets an empty list.
        if (index != null && index.containsKey(item.getCode())) {
            ItemNode root = index.get(item.getCode());
            // Child nodes are looked up as "code/id", while a node without children is looked up
            // by its "src" value.
            if (root.hasChildren()) {
                for (ItemNode dato : root.getChildren())
                    items.add(newFileEntryById(item, fileIndex, dato));
            } else {
                items.add(newFileEntryForSource(item, fileIndex, root));
            }
        }
        return items;
    }

    private MediaAsset newFileEntryById(MediaItem item, AssetIndex index, ItemNode dato) {

        // Code "A12" with child id 3 gives key "A12/3".
        String id = item.getCode() + '/' + String.valueOf(dato.get("id"));
        if (index != null && index.containsKey(id)) {
            AttributeMap attr = index.get(id);
            return newFileEntry(item, attr, dato, id);
        }
        // With no matching entry, the asset gets null attributes and a null id.
        return newFileEntry(item, null, dato, null);
    }

    private SectionList readBlocks(String bookDir) {

        // bookDir is joined with no separator, so it must end with one.
        String fileName = bookDir + "blocks.xml";
        SectionList list = new SectionList();
        try {
            String xml = storage.readText(fileName);
            list = new BlocksParser().parseBlocks(xml);
        } catch (SAXException se) {
            ViewUtils.handleException(se);
            // Remove bad blocks.xml
            storage.deleteFile(fileName);
        } catch (IOException ioex) {
            ViewUtils.handleException(ioex);
        }
        return list;
    }

    private void loadIndexes(String bookDir) {

        audioIndex = reader.loadItems(bookDir, "audio/index.xml");
        videoIndex = reader.loadItems(bookDir, "video/index.xml");
        galleryIndex = reader.loadItems(bookDir, "gallery/index.xml");
        docIndex = reader.loadItems(bookDir, "doc/index.xml");
        updateIndex = reader.loadItems(bookDir, "update/index.xml");
        quizIndex = reader.loadItems(bookDir, "quiz/index.xml");
        downloadIndex = reader.loadItems(bookDir, "download/index.xml");
        noteIndex = reader.loadItems(bookDir, "note/index.xml");
        zoomIndex = reader.loadItems(bookDir, "zoom/index.xml");
    }

    public SectionList loadContents(String bookDir) {

        // The indexes and fileIndex must be set before createItemFiles runs in the loop below.
        loadIndexes(bookDir); // => createItemFiles(item)
        fileIndex = reader.loadAssets(bookDir);
        SectionList sections = readBlocks(bookDir);
        // With no sections, items.xml is never read, though the indexes stay loaded.
        if (sections.isEmpty()) {
            return sections; // No blocks!
        }

        List<Chapter> pages = reader.loadPages(bookDir, "items.xml");
        for (Chapter page : pages) {
            for (MediaItem contentItem : page.getItems()) {
                contentItem.setAssets(createItemFiles(contentItem));
            }
        }

        long partitionSize;
        for (Section block : sections) {
            // A page is added to every section whose hasPage accepts its number.
            for (Chapter page : pages)
                if (block.hasPage(page.getPageNumber())) {
                    block.addPage(page);
                }

            // Precalculating block size
            partitionSize = 0;
            // Each asset entry must have a numeric "page" string. A missing or bad one throws
            // NumberFormatException out of loadContents.
            for (Map.Entry<String, AttributeMap> entry : fileIndex.entrySet()) {
                AttributeMap attr = entry.getValue();
                int page = Integer.valueOf((String) attr.get("page"));
                if (block.hasPage(page) && attr.containsKey("size")) {

                    String size = (String) attr.get("size");
                    // Sizes add up in a long, so assets of "100" and "250" on the section's pages
                    // give 350.
                    partitionSize += Integer.valueOf(size);
                }
            }
            // The size total is stored through setLastViewed.
            block.setLastViewed(partitionSize);
        }
        return sections;
    }
}
