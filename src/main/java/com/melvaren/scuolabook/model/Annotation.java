/*
 * Base model for a user's annotation on a book. Subclasses report their kind through getType,
 * while the shared fields hold the book, page, action, date and sync flag. The nested enums
 * convert stored numeric action codes and string type keys to constants and back. The text field
 * is read and written through getLastCommitter/setLastCommitter, and the position field through
 * getVersion/setVersion.
 */
package com.melvaren.scuolabook.model;

import java.security.InvalidParameterException;
import java.util.Date;

public abstract class Annotation {

    public enum Action {
        ADD,
        UPDATE,
        DELETE;

        /**
         * Maps stored numbers 0, 1 and 2 to ADD, UPDATE and DELETE. Any other number throws
         * InvalidParameterException, an unchecked exception, so callers reading stored values must
         * expect it.
         */
        public static Action fromIndex(int actionNumber) {
            switch (actionNumber) {
                case 0:
                    return ADD;
                case 1:
                    return UPDATE;
                case 2:
                    return DELETE;
                default:
                    throw new InvalidParameterException("Invalid action number " + actionNumber);
            }
        }

        /**
         * Gives the lower-case name of an action. A null action makes the switch throw
         * NullPointerException before any case is reached.
         */
        public static String getName(Action action) {
            switch (action) {
                case ADD:
                    return "add";
                case UPDATE:
                    return "update";
                case DELETE:
                    return "delete";
                default:
                    return "delete";
            }
        }
    }

    public enum AnnotationType {
        ANNOTATION,
        BOOKMARK,
        DRAWING,
        QUIZ_ANSWER;

        /**
         * Reverses getKey for the four keys: "image" gives DRAWING and "quiz-result" gives
         * QUIZ_ANSWER. Matching is exact and case-sensitive. An unknown key throws
         * InvalidParameterException and a null key throws NullPointerException.
         */
        public static AnnotationType fromKey(String key) {
            if (key.equals("note")) return ANNOTATION;
            if (key.equals("bookmark")) return BOOKMARK;
            if (key.equals("image")) return DRAWING;
            if (key.equals("quiz-result")) return QUIZ_ANSWER;
            throw new InvalidParameterException("Invalid type string " + key);
        }

        public static String getKey(AnnotationType type) {
            switch (type) {
                case ANNOTATION:
                    return "note";
                case BOOKMARK:
                    return "bookmark";
                case DRAWING:
                    return "image";
                case QUIZ_ANSWER:
                    return "quiz-result";
                default:
                    return "image";
            }
        }
    }

    protected long id;
    protected String text;
    protected BookEntry book;
    protected Action action;
    protected Date date;
    protected int position;
    protected int page;
    protected boolean synced;

    public abstract AnnotationType getType();

    public Date getDate() {
        return date;
    }

    /**
     * Needs book to be set; with a null book this throws NullPointerException.
     */
    public UserAccount getUser() {
        return book.getOwner();
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /**
     * Returns the text field, which setLastCommitter also writes.
     */
    public String getLastCommitter() {
        return text;
    }

    /**
     * Returns the position field, which setVersion also writes.
     */
    public int getVersion() {
        return position;
    }

    public void setVersion(int position) {
        this.position = position;
    }

    public int getPage() {
        return page;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BookEntry getBook() {
        return book;
    }

    public void setBook(BookEntry book) {
        this.book = book;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setLastCommitter(String text) {
        this.text = text;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
