/*
 * Reads and clears one user's pending annotation changes held in a separate SQLite file at dbPath:
 * bookmarks, text notes, overlay images and a "deleted" log. open() must succeed before any query,
 * because every method works through db. The get methods build a UserName and BookId filter, query
 * one table, then walk the cursor with a read pair that turns rows with ModifyC above zero into
 * ADD or UPDATE annotations. The getDeleted methods turn log rows into DELETE entries instead.
 * Pages are stored from zero and returned from one.
 */
package com.melvaren.scuolabook.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.storage.FileStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookChangeDao extends BaseDao {
    /**
     * The row readers look every column up by name, so the order of these arrays does not matter.
     */
    private String[] bookmarkColumns = {"PageNum", "name", "BookId", "Revision", "UserName", "ModifyC"};
    private String[] notesColumns = {"PageNum", "x", "y", "testo", "Revision", "BookId", "Revision", "UserName", "ModifyC", "idServer"};
    private String[] imageColumns = {"PageNum", "ImageData", "BookId", "Revision", "UserName", "ModifyC"};
    /**
     * Path of the SQLite file that open() opens and accepts() checks.
     */
    private String dbPath;
    /**
     * Only getDeletedNotes reads idServer from these columns.
     */
    private String[] deletedColumns = {"PageNum", "Revision", "idServer"};

    public BookChangeDao(DatabaseAccess db, String dbPath) {
        super(db);
        this.dbPath = dbPath;
    }

    // Quotes a value as an SQL string literal, escaping embedded quotes
    private static String quote(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles inner quotes, so O'Brien
        // becomes 'O''Brien'. String.valueOf turns a null value into the text "null", so a null
        // value matches that literal text rather than SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Moves to the first row and reads until past the last, keeping only non-null results. It
     * closes the cursor before returning, so the caller must not reuse it. An empty cursor gives
     * an empty list. readImages and readNotes follow the same walk.
     */
    private List<Annotation> readBookmarks(Cursor cur) {
        List<Annotation> bookmarks = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            Annotation tmp = readBookmark(cur);
            if (tmp != null) bookmarks.add(tmp);
            cur.moveToNext();
        }

        cur.close();
        return bookmarks;
    }

    /**
     * Appends each value of column that is not already in values, keeping first-seen order. It
     * closes the cursor and returns the same list it was given. Example: an existing [A] with rows
     * B, A, C gives [A, B, C].
     */
    private List<String> collectDistinct(Cursor cur, List<String> values, String column) {
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            String s = cur.getString(cur.getColumnIndex(column));
            if (!values.contains(s)) values.add(s);
            cur.moveToNext();
        }

        cur.close();
        return values;
    }

    private List<Annotation> readImages(Cursor cur) {
        List<Annotation> ann = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            DrawingAnnotation tmp = readImage(cur);
            if (tmp != null) ann.add(tmp);
            cur.moveToNext();
        }

        cur.close();
        return ann;
    }

    private List<Annotation> readNotes(Cursor cur) {
        List<Annotation> notes = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            ScoreEntry tmp = readNote(cur);
            if (tmp != null) notes.add(tmp);
            cur.moveToNext();
        }

        cur.close();
        return notes;
    }

    /**
     * Rows with ModifyC of zero or below are unchanged and give null, which readBookmarks drops. A
     * Revision above zero makes the entry UPDATE, and zero makes it ADD. Example: PageNum 4,
     * Revision 3, ModifyC 1 gives an UPDATE bookmark on page 5. The date is the time of reading,
     * not a stored value.
     */
    private Annotation readBookmark(Cursor cur) {
        int revision = cur.getInt(cur.getColumnIndex("Revision"));
        int change = cur.getInt(cur.getColumnIndex("ModifyC"));

        if (change > 0) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            String title = cur.getString(cur.getColumnIndex("name"));
            Annotation.Action status = revision > 0 ? Annotation.Action.UPDATE : Annotation.Action.ADD;

            return new Bookmark(title, pageNum, revision, new Date(), "", false, status);
        }
        else return null;
    }

    /**
     * Uses the same filter and ADD or UPDATE choice as readBookmark. The ImageData blob is
     * attached after construction through setData.
     */
    private DrawingAnnotation readImage(Cursor cur) {
        int revision = cur.getInt(cur.getColumnIndex("Revision"));
        int change = cur.getInt(cur.getColumnIndex("ModifyC"));

        if (change > 0) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            Annotation.Action status = revision > 0 ? Annotation.Action.UPDATE : Annotation.Action.ADD;
            DrawingAnnotation ann = new DrawingAnnotation(null, pageNum, revision, new Date(), "", false, status);
            byte[] bytes = cur.getBlob(cur.getColumnIndex("ImageData"));
            ann.setData(bytes);

            return ann;
        }
        else return null;
    }

    /**
     * x and y are stored as text fractions and scaled by 100, so "0.25" becomes 25.0. Text that is
     * not numeric makes Float.valueOf throw. The server id is read only for UPDATE entries and
     * stays 0 for ADD.
     */
    private ScoreEntry readNote(Cursor cur) {
        int revision = cur.getInt(cur.getColumnIndex("Revision"));
        int change = cur.getInt(cur.getColumnIndex("ModifyC"));

        if (change > 0) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            String title = cur.getString(cur.getColumnIndex("testo"));
            float posX = Float.valueOf(cur.getString(cur.getColumnIndex("x"))) * 100.0f;
            float posY = Float.valueOf(cur.getString(cur.getColumnIndex("y"))) * 100.0f;
            Annotation.Action status = Annotation.Action.ADD;
            long id = 0;

            if (revision > 0){
                id = cur.getLong(cur.getColumnIndex("idServer"));
                status = Annotation.Action.UPDATE;
            }

            BookItemFactory factory = new BookItemFactory();
            return factory.newScoreEntry(id, pageNum, title, posX, posY, revision, status);
        }
        else return null;
    }

    /**
     * Returns null, not an empty list, when the table is absent, so callers of getBookmarks must
     * handle null. queryImages and queryNotes do the same for their tables.
     */
    private List<Annotation> queryBookmarks(String user, String where) {
        if (tableExists("bookmark"))
            return readBookmarks(db.query("bookmark", bookmarkColumns, where, null, null, null, null));
        else return null;
    }

    private List<Annotation> queryImages(String user, String where) {
        if (tableExists("OverlayImage"))
            return readImages(db.query("OverlayImage", imageColumns, where, null, null, null, null));
        else return null;
    }

    private List<Annotation> queryNotes(String user, String where) {
        if (tableExists("notes"))
            return readNotes(db.query("notes", notesColumns, where, null, null, null, null));
        else return null;
    }

    /**
     * Joins a quoted UserName clause and a quoted BookId clause, passing AND with the first and
     * null with the last.
     */
    private String userBookCondition(String user, String book) {
        String t1 = quote(user);
        String result = conditionWithOperator("UserName", t1, "AND");
        result = result.concat(conditionWithOperator("BookId", quote(book), null));
        return result;
    }

    /**
     * Distinct queries drop repeats within each table, and collectDistinct drops repeats across
     * the three tables. Example: bookmark [A, B] and notes [B, C] give [A, B, C].
     */
    public List<String> getBookIds(String user) {
        String where = conditionWithOperator("UserName", quote(user), null);
        Cursor marks = db.query(true, "bookmark",       new String[] {"BookId"}, where, null, null, null, null, null);
        Cursor notes = db.query(true, "notes",          new String[] {"BookId"}, where, null, null, null, null, null);
        Cursor deleted = db.query(true, "OverlayImage", new String[] {"BookId"}, where, null, null, null, null, null);
        ArrayList<String> ids = new ArrayList<>();

        collectDistinct(marks, ids, "BookId");
        collectDistinct(notes, ids, "BookId");
        collectDistinct(deleted, ids, "BookId");

        return ids;
    }

    @Override
    public void close() {
        // db is null after a failed open(), and this check covers that case.
        if (db != null) db.close();
    }

    public boolean accepts(FileStore fs) {
        return fs.isFile2(dbPath);
    }

    /**
     * Looks the name up in sqlite_master, which has one row of type 'table' for each table. A
     * non-null cursor with at least one row gives true, and the cursor is closed before the result
     * is known.
     */
    public boolean tableExists(String table) {
        String query = String.format("select name from sqlite_master where type='%s' and name='%s'", "table", table);
        Cursor cur = db.rawQuery(query, null);

        if (cur != null) {
            int count = cur.getCount();
            cur.close();
            if (count > 0) return true;
        }

        return false;
    }

    /**
     * Clears this user's rows for one book from all four tables, including the deleted log, so no
     * pending change of any kind remains for that book.
     */
    public void deleteBook(String user, String book) {
        String where = conditionWithOperator("UserName", quote(user), "AND");
        where = where.concat(conditionWithOperator("BookId", quote(book), null));

        db.delete("bookmark", where, null);
        db.delete("OverlayImage", where, null);
        db.delete("notes", where, null);
        db.delete("deleted", where, null);
    }

    /**
     * Same merge as getBookIds, but with no filter, giving each user who has rows in any of the
     * three tables.
     */
    public List<String> getUserNames() {
        Cursor marks = db.query(true, "bookmark",       new String[] {"UserName"}, null, null, null, null, null, null);
        Cursor notes = db.query(true, "notes",          new String[] {"UserName"}, null, null, null, null, null, null);
        Cursor deleted = db.query(true, "OverlayImage", new String[] {"UserName"}, null, null, null, null, null, null);
        ArrayList<String> names = new ArrayList<>();

        collectDistinct(marks, names, "UserName");
        collectDistinct(notes, names, "UserName");
        collectDistinct(deleted, names, "UserName");

        return names;
    }

    public List<Annotation> getNotes(String user, String book) {
        String home = userBookCondition(user, book);
        return queryNotes(user, home);
    }

    public List<Annotation> getBookmarks(String user, String book) {
        String home = userBookCondition(user, book);
        return queryBookmarks(user, home);
    }

    /**
     * Flags 0 is SQLiteDatabase.OPEN_READWRITE. A failed open leaves db null rather than throwing.
     */
    public void open() {
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, 0);
        } catch (SQLException e) {
            db = null;
        }
    }

    /**
     * Keeps log rows whose data is 'note'; the query is distinct, so identical rows collapse into
     * one. Example: PageNum 0, Revision 2, idServer 77 gives a DELETE entry on page 1 for server
     * id 77, with empty text and position 0, 0.
     */
    public List<Annotation> getDeletedNotes(String user, String book) {
        String where = conditionWithOperator("UserName", quote(user), "AND");
        where = where.concat(conditionWithOperator("BookId", quote(book), "AND"));
        where = where.concat(conditionWithOperator("data", "'note'", null));
        Cursor cur = db.query(true, "deleted", deletedColumns, where, null, null, null, null, null);

        List<Annotation> result = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            int revision = cur.getInt(cur.getColumnIndex("Revision"));
            long id = cur.getLong(cur.getColumnIndex("idServer"));

            BookItemFactory factory = new BookItemFactory();
            Annotation note = factory.newScoreEntry(id, pageNum, "", 0.0f, 0.0f, revision, Annotation.Action.DELETE);
            result.add(note);

            cur.moveToNext();
        }

        cur.close();
        return result;
    }

    /**
     * Same as getDeletedNotes for data 'bookmark'. The entry has no title, so only its page and
     * revision identify it.
     */
    public List<Annotation> getDeletedBookmarks(String user, String book) {
        String where = conditionWithOperator("UserName", quote(user), "AND");
        where = where.concat(conditionWithOperator("BookId", quote(book), "AND"));
        where = where.concat(conditionWithOperator("data", "'bookmark'", null));
        Cursor cur = db.query(true, "deleted", deletedColumns, where, null, null, null, null, null);

        List<Annotation> result = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            int revision = cur.getInt(cur.getColumnIndex("Revision"));

            Annotation mark = new Bookmark("", pageNum, revision, new Date(), "", false, Annotation.Action.DELETE);
            result.add(mark);

            cur.moveToNext();
        }

        cur.close();
        return result;
    }

    /**
     * Same for data 'image'. The DrawingAnnotation carries no image data, only page and revision.
     */
    public List<Annotation> getDeletedImages(String user, String book) {
        String where = conditionWithOperator("UserName", quote(user), "AND");
        where = where.concat(conditionWithOperator("BookId", quote(book), "AND"));
        where = where.concat(conditionWithOperator("data", "'image'", null));
        Cursor cur = db.query(true, "deleted", deletedColumns, where, null, null, null, null, null);

        List<Annotation> result = new ArrayList<>();
        cur.moveToFirst();

        while(!cur.isAfterLast()) {
            int pageNum = cur.getInt(cur.getColumnIndex("PageNum")) + 1;
            int revision = cur.getInt(cur.getColumnIndex("Revision"));

            DrawingAnnotation mark = new DrawingAnnotation(null, pageNum, revision, new Date(), "", false, Annotation.Action.DELETE);
            result.add(mark);

            cur.moveToNext();
        }

        cur.close();
        return result;
    }

    public List<Annotation> getImages(String user, String book) {
        String home = userBookCondition(user, book);
        return queryImages(user, home);
    }
}
