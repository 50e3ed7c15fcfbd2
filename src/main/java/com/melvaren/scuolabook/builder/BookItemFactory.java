/*
 * Creates ScoreEntry objects through overloads that fill in defaults for the values a caller
 * leaves out. New entries get id 0, sync false and, unless a date is given, the current time.
 * Every overload calls the same thirteen-argument constructor, so the order of arguments inside
 * each call decides which slot each value fills.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.ScoreEntry;

import java.util.Date;

/**
 * Factory to create book items
 */
public class BookItemFactory {

    public BookItemFactory() {
    }

    /**
     * Creates an entry dated now, without book or owner
     */
    public ScoreEntry newScoreEntry(long refId, int page, String comment,
                                    float x, float y, int offset,
                                    Annotation.Action action) {

        // The caller's comment fills the sixth constructor slot, which the other overloads fill
        // with the label, and the empty label fills the eleventh slot.
        BookEntry book = null;
        UserAccount owner = null;
        long entryId = 0;
        Date date = new Date();
        String label = "";
        boolean sync = false;
        return new ScoreEntry(entryId, book, owner, refId, page, comment,
                x, y, offset, date, label, sync, action);
    }


    /**
     * Creates an entry without book or owner
     */
    public ScoreEntry newScoreEntry(long refId, int page, String label,
                                    float x, float y, int offset,
                                    Date date, String comment, boolean sync,
                                    Annotation.Action action) {

        BookEntry book = null;
        UserAccount owner = null;
        long entryId = 0;
        // Id 0 with no book or owner, so the book and owner are set elsewhere.
        return new ScoreEntry(entryId, book, owner, refId, page, label,
                x, y, offset, date, comment, sync, action);
    }

    public ScoreEntry newScoreEntry(long entryId, BookEntry book, UserAccount owner,
                                    long refId, int page, String label,
                                    float x, float y, int offset,
                                    Date date, String comment, boolean sync,
                                    Annotation.Action action) {

        // Passes every value to the constructor unchanged, the id included.
        return new ScoreEntry(entryId, book, owner, refId, page, label,
                x, y, offset, date, comment, sync, action);
    }

    /**
     * Creates a new entry for a page of the given book, owned by the book's owner
     */
    public ScoreEntry newScoreEntry(BookEntry book, int page, float x, float y) {

        long entryId = 0;
        long refId = 0;
        Date date = new Date();
        // A null book throws NullPointerException here.
        UserAccount owner = book.getOwner();
        String label = "";
        int offset = 0;
        String comment = "";
        boolean sync = false;
        return new ScoreEntry(entryId, book, owner, refId, page, label, x,
                y, offset, date, comment, sync, Annotation.Action.ADD);
    }

    /**
     * Creates a new entry for the given owner that only carries a label
     */
    public ScoreEntry newScoreEntry(UserAccount owner, String label) {

        long entryId = 0;
        BookEntry book = null;
        long refId = 0;
        Date date = new Date();
        int offset = 0;
        float x = 0,
                y = 0;
        String comment = "";
        boolean sync = false;
        // offset, which is 0, fills the page slot as well as the offset slot, so the entry is on
        // page 0 with coordinates 0, 0.
        return new ScoreEntry(entryId, book, owner, refId, offset, label,
                x, y, offset, date, comment, sync, Annotation.Action.ADD);
    }
}
