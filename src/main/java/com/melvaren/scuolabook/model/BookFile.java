/*
 * Describes one downloadable file of a book: its type, its location as folder plus file name, its
 * remote url, page count, keys and checksum, and enabled and cached flags. A new instance starts
 * enabled, not cached, with an empty checksum and with no act key or alt key. isVerified checks
 * availability on demand by passing this object and its FileStore to a ResourceVerifier. A PDF
 * file needs an act key before that check is even made.
 */
package com.melvaren.scuolabook.model;

import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.verifier.ResourceVerifier;

import java.io.Serializable;

public class BookFile implements Serializable {
    private boolean enabled;
    private FileType fileType;
    private int pages;
    private String url;
    private String actKey;
    private String altKey;
    private String fileName;
    private String folder;
    private String title;
    private long id;
    private FileStore operation;
    private String checksum;
    private boolean cached = false;

    public BookFile(FileStore operation, long id, FileType fileType, String folder,
                    String fileName, String title, int pages, String url) {
        // The FileStore is kept only to hand to ResourceVerifier in isVerified.
        this.operation = operation;
        this.id = id;
        this.fileType = fileType;
        this.folder = folder;
        this.fileName = fileName;
        this.title = title;
        this.pages = pages;
        this.url = url;
        checksum = "";
        enabled = true;
    }

    public enum FileType {
        HIGH_RES_IMAGE,
        LOW_RES_IMAGE,
        PDF,
        PLUS,
        QUIZ;

        /**
         * Indexes 0 to 3 map to the first four types. Every other index, including 4 and negative
         * numbers, falls through to QUIZ, so an unknown index never fails here.
         */
        public static FileType fromIndex(int index) {
            switch (index) {
                case 0:
                    return HIGH_RES_IMAGE;
                case 1:
                    return LOW_RES_IMAGE;
                case 2:
                    return PDF;
                case 3:
                    return PLUS;
                default:
                    return QUIZ;
            }
        }
    }

    /**
     * Joins folder and fileName with no separator: folder "books/12/" and "p.pdf" give
     * "books/12/p.pdf". Any trailing separator has to be part of folder itself.
     */
    public String getFullPath() {
        if (folder == null)
            throw new NullPointerException("Path cannot be null when retrieving full path");
        return folder + fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setId(long bookId) {
        this.id = bookId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setActKey(String bookActKey) {
        this.actKey = bookActKey;
    }

    public String getActKey() {
        return actKey;
    }

    public void setAltKey(String altKey) {
        this.altKey = altKey;
    }

    public String getAltKey() {
        return altKey;
    }

    public String getFolder() {
        return folder;
    }

    public String getTitle() {
        return title;
    }

    public int getPages() {
        return pages;
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * Only null counts as missing; an empty act key still returns true.
     */
    public boolean hasActKey() {
        return actKey != null;
    }

    /**
     * A PDF with no act key returns false without touching the store. Otherwise a new
     * ResourceVerifier is created on every call.
     */
    public boolean isVerified() {
        if (fileType == FileType.PDF) {
            if (!hasActKey())
                return false;
        }
        ResourceVerifier verify = new ResourceVerifier(operation, this);
        return verify.isAvailable();
    }

    public boolean isHighRes() {
        return fileType == FileType.HIGH_RES_IMAGE;
    }

    public boolean isLowRes() {
        return fileType == FileType.LOW_RES_IMAGE;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isPdf() {
        return fileType == FileType.PDF;
    }

    public boolean isPlus() {
        return fileType == FileType.PLUS;
    }

    public boolean isQuiz() {
        return fileType == FileType.QUIZ;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "actKey " + actKey + ", " + cached + " " + folder + " " + checksum + " "
                + fileName + " " + url + " " + altKey + " " + title + " " + operation
                + " " + id + " " + enabled + " " + pages + " " + fileType;
    }
}
