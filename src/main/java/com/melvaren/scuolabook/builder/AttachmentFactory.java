package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.BookFile.FileType;
import com.melvaren.scuolabook.storage.FileStore;

/**
 * Every attachment is bound to the store given at construction.
 */
public class AttachmentFactory {

    private FileStore storage;

    public AttachmentFactory(FileStore storage) {
        this.storage = storage;
    }

    /**
     * Returns book file without preset state
     */
    public BookFile newAttachment(long bookFileId, FileType type, String bookDir,
                                  String fileName, String fileUrl, int size, String md5) {
        return new BookFile(storage, bookFileId, type, bookDir, fileName, fileUrl, size, md5);
    }

    /**
     * Setting up file for preset state as enabled = true
     */
    public BookFile newFlaggedAttachment(FileType type, String bookDir,
                                         String fileName, String fileUrl) {

        // Id 0, size 0 and no md5; only the enabled flag is preset.
        BookFile file = newAttachment(0, type, bookDir, fileName, fileUrl, 0, null);
        file.setEnabled(true);
        return file;
    }

    /**
     * Returns book file with an empty file url that keeps the url address as checksum
     */
    public BookFile newUrlAttachment(String bookDir, FileType type,
                                     String cacheName, String urlAddress) {

        // The file url is left empty and the address is kept only as the checksum.
        BookFile file = newAttachment(0, type, bookDir, cacheName, "", 0, null);
        file.setChecksum(urlAddress);
        return file;
    }
}
