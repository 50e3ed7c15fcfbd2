/*
 * Collects values parsed from XML nodes into a map keyed by name, then turns them into a BookEntry
 * with its file attachments. Callers first store each key that build() reads through the put
 * methods, then call build(). Plain values are stored as String, Integer or Float, and file or
 * image links as the small holder classes at the end. build() reads the map by fixed key names and
 * makes each attachment through an AttachmentFactory that shares the given FileStore. The map is
 * never cleared here, so values from earlier puts stay for later builds.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntry.BookSource;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.BookFile.FileType;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Building book out of string values
 */
public class BookBuilder {

    /**
     * Keyed by the names build() reads, such as "bookId", "numPages" or "bookFileURL".
     */
    private Map<String, Object> values;
    /**
     * Supplies the account that build() passes to every BookEntry it creates.
     */
    private AccountSession source;
    private AttachmentFactory attachmentFactory;

    public BookBuilder(AccountSession source, FileStore storage) {
        this.source = source;
        this.attachmentFactory = new AttachmentFactory(storage);
        this.values = new HashMap<>();
    }

    /**
     * Only NumberFormatException is swallowed, so "12" gives 12 and "12a" gives 0. A missing
     * attribute makes getNamedItem return null, and the NullPointerException reaches the caller.
     */
    private int getIntAttribute(NamedNodeMap nodeMap, String name) {

        try {
            Node size = nodeMap.getNamedItem(name);
            return Integer.valueOf(size.getNodeValue());
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * Returns null if the plus file url is empty
     */
    private BookFile createPlusAttachment(String bookDir, FileUrl fileValue) {

        BookFile file = null;
        String fileUrl = fileValue.url;
        // An empty url gives a null result, which build() passes on to setOldLicence.
        if (!fileUrl.isEmpty()) { // May be empty
            String fileName = ViewUtils.getFileName(fileUrl);
            file = attachmentFactory.newAttachment(0, FileType.PLUS, bookDir, fileName,
                    fileUrl, fileValue.size, fileValue.md5);
        }
        return file;
    }

    private BookFile createPdfAttachment(String bookDir, FileUrl fileValue,
                                         String shelfStock, String bookFormat) {
        // The name comes from the book id and format rather than the url, so "978" and "pdf" give
        // "978.pdf".
        final String fileName = shelfStock + '.' + bookFormat;
        return attachmentFactory.newAttachment(0, FileType.PDF, bookDir, fileName,
                fileValue.url, fileValue.size, fileValue.md5);
    }

    private BookFile createQuizAttachment(String bookDir, QuizFileUrl quizValue) {

        BookFile file = null;
        String fileUrl = quizValue.url;
        if (!fileUrl.isEmpty()) { // May be empty!!!
            String fileName = ViewUtils.getFileName(fileUrl);
            file = attachmentFactory.newAttachment(0, FileType.QUIZ, bookDir, fileName,
                    fileUrl, quizValue.size, quizValue.md5);
        }
        return file;
    }

    private BookFile createImageAttachment(String bookDir, FileType type,
                                           ImageUrl fileValue) {

        String fileUrl = fileValue.url;
        String fileName = ViewUtils.getFileName(fileUrl);
        // The factory stores an empty file url and keeps the real url in the checksum.
        return attachmentFactory.newUrlAttachment(bookDir, type, fileName, fileUrl);
    }

    private String getMd5(NamedNodeMap nodeMap) {
        // There is no default: without an "md5" attribute, item is null and the next line throws
        // NullPointerException.
        Node item = nodeMap.getNamedItem("md5");
        return item.getNodeValue();
    }

    private int getSize(NamedNodeMap nodeMap) {
        return getIntAttribute(nodeMap, "size");
    }

    // Lives inside image
    private int getVersion(NamedNodeMap nodeMap) {
        return getIntAttribute(nodeMap, "version");
    }

    /**
     * Builds the book from the collected values
     */
    public BookEntry build() throws InvalidObjectException {

        // A missing required key unboxes null and throws NullPointerException, which the catch
        // below turns into InvalidObjectException. A value of the wrong type throws
        // ClassCastException, which is not caught.
        try {
            if (!values.isEmpty()) {
                BookEntry book;
                String bookId = (String) values.get("bookId");
                String title = (String) values.get("title");
                String authorName = (String) values.get("author");
                String publisher = (String) values.get("publisher");
                int numPages = (int) values.get("numPages");
                float weight = (float) values.get("weight");
                int version = (int) values.get("version");
                int bookVersion = (int) values.get("bookVersion");
                // plusVersion is the only number with a default, 0 when the key was never stored.
                int plusVersion = values.containsKey("plusVersion")
                        ? (int) values.get("plusVersion") : 0;
                int spineVersion = (int) values.get("spineVersion");
                int itemsVersion = (int) values.get("itemsVersion");
                int blocksVersion = (int) values.get("blocksVersion");
                int instrumentsVersion = (int) values.get("instrumentsVersion");
                int assetsVersion = (int) values.get("assetsVersion");
                int quizVersion = (int) values.get("quizVersion");
                // The file format comes from key "fileFormat", while the "bookFormat" key picks
                // the BookSource.
                String bookFormat = (String) values.get("fileFormat");
                String sourceDerivedFrom = (String) values.get("bookFormat");
                BookSource bookSource = BookSource.fromName(sourceDerivedFrom);
                String DRMType = (String) values.get("DRMType");
                FileUrl bookFileURL = (FileUrl) values.get("bookFileURL");
                FileUrl plusFileURL = (FileUrl) values.get("plusFileURL");
                ImageUrl image = (ImageUrl) values.get("image");
                ImageUrl image700 = (ImageUrl) values.get("image700");
                QuizFileUrl quizFileURL = (QuizFileUrl) values.get("quizFileURL");

                book = new BookEntry(source.getAccount(), bookSource, bookId,
                        title, authorName, publisher, numPages, weight, version,
                        bookVersion, plusVersion, spineVersion, itemsVersion,
                        blocksVersion, instrumentsVersion, assetsVersion,
                        quizVersion, bookFormat, DRMType);

                BookFile file;
                String bookDir = book.getStoragePath();
                // The pdf is named after the book id, for example "978.pdf".
                file = createPdfAttachment(bookDir, bookFileURL, bookId, bookFormat);
                book.setCurrentLicence(file);

                // A missing "plusFileURL" key makes the holder null, and reading its url throws
                // NullPointerException.
                file = createPlusAttachment(book.getStoragePath(), plusFileURL);
                // May return null
                book.setOldLicence(file);

                // Image storing
                if (image != null) {
                    // The low-res image version becomes the rank, and the high-res image version
                    // becomes the order.
                    file = createImageAttachment(book.getPreviewPath(),
                            FileType.LOW_RES_IMAGE, image);
                    book.setPendingLicence(file);
                    book.setRank(image.version);
                }
                if (image700 != null) {
                    file = createImageAttachment(book.getPreviewPath(),
                            FileType.HIGH_RES_IMAGE, image700);
                    book.setActiveLicence(file);
                    book.setOrder(image700.version);
                }

                // Quiz storing...
                if (quizFileURL != null) {
                    // The quiz count is set even when the url is empty and no quiz file is made.
                    file = createQuizAttachment(book.getStoragePath(), quizFileURL);
                    // May return null
                    book.setTrialLicence(file);
                    book.setQuizCount(quizFileURL.count);
                }
                return book;

            } else {
                // Stopping if empty values
                throw new InvalidObjectException("Book cannot be built without keys");
            }
        } catch (NullPointerException ex) {
            // The exception is reported, then rethrown as InvalidObjectException with the same
            // message.
            ViewUtils.handleException(ex);
            throw new InvalidObjectException(ex.getMessage());
        }
    }

    /**
     * Stores a float, accepting a comma as decimal separator
     */
    public void putFloat(String key, Node node) {

        float f = 0;
        // A comma becomes a point, so "3,8" is stored as 3.8.
        String n = node.getTextContent().replace(",", ".");
        try {
            f = Float.valueOf(n);
        } catch (Exception ignored) {
        }
        // Text that is not empty but cannot be parsed stores 0. The conditional widens 0 to float,
        // so the stored object is always a Float, which the float cast in build() needs.
        values.put(key, n.isEmpty() ? 0 : f);
    }

    /**
     * Uses the default if the value is blank, 0 if it cannot be parsed
     */
    public void putInteger(String key, Node node, Integer def) {

        Integer integer = 0;
        String value = node.getTextContent();
        try {
            integer = Integer.valueOf(value);
        } catch (Exception ignored) {
        }
        // "12" stores 12, "" stores def, and "x" stores 0. A null def is stored as null, and
        // build() then fails on that key.
        values.put(key, !value.isEmpty() ? integer : def);
    }

    /**
     * Stores a file url with its size and md5
     */
    public void putFileUrl(String key, Node node, NamedNodeMap nodeMap) {

        FileUrl urlArrayList = new FileUrl();
        // Missing size or md5 attributes throw NullPointerException here, before anything is
        // stored.
        urlArrayList.size = getSize(nodeMap);
        urlArrayList.md5 = getMd5(nodeMap);
        urlArrayList.url = node.getTextContent();
        values.put(key, urlArrayList);
    }

    public void putText(String key, Node node) {

        values.put(key, node.getTextContent());
    }

    public void putImageUrl(String key, Node node, NamedNodeMap nodeMap) {

        ImageUrl target = new ImageUrl();
        target.url = node.getTextContent();
        // Without a "version" attribute this throws NullPointerException, and the key is not
        // stored.
        target.version = getVersion(nodeMap);
        values.put(key, target);
    }

    public void putQuizUrl(String key, Node node, NamedNodeMap nodeMap) {

        QuizFileUrl quizFileUrl = new QuizFileUrl();
        quizFileUrl.url = node.getTextContent();
        quizFileUrl.size = getSize(nodeMap);
        quizFileUrl.md5 = getMd5(nodeMap);
        // The "numQuiz" attribute becomes the quiz count set by build().
        quizFileUrl.count = getIntAttribute(nodeMap, "numQuiz");
        values.put(key, quizFileUrl);
    }

    /**
     * FileUrl is the holder build() expects for "bookFileURL" and "plusFileURL".
     */
    public static class FileUrl {
        public int size;
        public String md5, url;
    }

    public static class ImageUrl {
        public int version;
        public String url;
    }

    public static class QuizFileUrl {
        public int size;
        public String url;
        public String md5;
        public int count;
    }
}
