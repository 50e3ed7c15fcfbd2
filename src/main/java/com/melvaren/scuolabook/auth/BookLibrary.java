/*
 * Declares the library operations the rest of the app calls. Several of them take a BookEntry as
 * the book to act on, and SortOrder supplies the sort keys. MenuListener observers are added and
 * removed through the paired addListener and removeListener.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.DocumentLoader;
import com.melvaren.scuolabook.model.IdNameMap;

import java.util.List;

/**
 * Library access: sorting, reading progress, page content and MenuListener registration.
 */
public interface BookLibrary {

    void removeListener(MenuListener listener);

    /**
     * Sort keys accepted by setSortOrder and loadSortedBooks.
     */
    enum SortOrder {TITLE, AUTHOR, PUBLISHER, LAST_READ}

    void saveProgress(BookEntry currentItem, int position, int chapter, int offset, int grade, int exercise);

    void setSortOrder(SortOrder order);

    void loadSortedBooks(String s, SortOrder order);

    List<Chapter> getItemsForPage(BookEntry currentItem, int position);

    DocumentLoader loadBook(BookEntry current);

    void setBookValue(BookEntry current, int value);

    BookEntry findMatchingBook(BookEntry current);

    BookEntry openBook(String currentTitle);

    /**
     * getBookPages and getBookContent return the two types SummaryIndexAdapter takes: the Comment
     * rows, and the IdNameMap it uses to turn each page into its label.
     */
    List<Comment> getBookPages(BookEntry currentItem);

    IdNameMap getBookContent(BookEntry current);

    void syncLibrary();

    boolean isLibraryInSync();

    void addListener(MenuListener listener);
}
