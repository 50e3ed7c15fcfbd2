/*
 * Describes one edition of a book: title, year, page count, folder and a key that identifies it.
 * isSameAs compares editions by key. On disk the edition lives at path followed by key, which
 * isDownloaded checks through the FileStore. isAvailable also needs the visible flag, which starts
 * true.
 */
package com.melvaren.scuolabook.model;

import com.melvaren.scuolabook.storage.FileStore;

import java.io.Serializable;

public class Volume implements Serializable {
    private String title;
    private String altTitle;
    private String key;
    private String folder;
    private int year;
    private int pages;
    private String path;
    private FileStore operation;
    private boolean visible;

    public Volume(FileStore operation, String title, int year, int pages, String folder, String altTitle, String path, String key) {
        this.operation = operation;
        this.title = title;
        this.year = year;
        this.pages = pages;
        this.folder = folder;
        this.altTitle = altTitle;
        this.key = key;
        this.path = path;
        visible = true;
    }

    public String getAltTitle() {
        return altTitle;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Needs a non-null key on this volume.
     */
    public boolean isSameAs(Volume anotherOne) {
        return getKey().equals(anotherOne.getKey());
    }

    public String getFullPath() {
        return getPath() + getKey();
    }

    public String getTitle() {
        // Shows the accessibility edition title with its space restored
        if (this.title != null && this.title.equalsIgnoreCase("altaaccessibilità"))
            return "Alta accessibilit" + '\u00e0';
        return this.title;
    }

    public String getKey() {
        return this.key;
    }

    public String getFolder() {
        return folder;
    }

    public int getPages() {
        return pages;
    }

    public String getPath() {
        return path;
    }

    public int getYear() {
        return year;
    }

    /**
     * Accepts both spellings and ignores case. The title must be non-null here.
     */
    public boolean isAccessibilityEdition() {
        return title.equalsIgnoreCase("altaaccessibilità") ||
                title.equalsIgnoreCase("Alta accessibilità");
    }

    /**
     * Checks the same path-plus-key string that getFullPath returns.
     */
    public boolean isDownloaded() {
        return operation.isFile2(path + key);
    }

    /**
     * The file check runs first, even for a hidden volume.
     */
    public boolean isAvailable() {
        if (!isDownloaded()) return false;
        return visible;
    }
}
