/*
 * Persists one drawing layer per page, book and user in item_image and reads the rows back into
 * DrawingAnnotation objects. Queries are built from chained conditionWithOperator calls, and
 * buildPageWhere supplies the page, book and user part that identifies a layer. updateItem changes
 * a layer in place and inserts it when no row matches. findUnsynchronized, removeStale and
 * deleteByUser work on all of one user's rows for a book.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores one drawing layer per page, book and user. book_metadata_id holds the book's
 * getId() value.
 */
public class ItemImageDao extends BaseDao {

    //hold the record for a page owned by a user
    public static final String CREATE_TABLE_SQL =
            String.format("create table %s (%s integer primary key autoincrement, %s string not null, %s string, %s integer not null, %s string, %s blob, %s string, %s string, %s string, %s string not null, %s string not null, %s integer not null default 0, %s string not null, %s integer, " +
                            "FOREIGN KEY (%s) REFERENCES %s (%s), FOREIGN KEY (%s) REFERENCES %s (%s))",
                    "item_image",
                    "_id",
                    "book_metadata_id",
                    "last_committer",
                    "page",
                    "base64",
                    "data",
                    "md5",
                    "urlImage",
                    "download_url",
                    "updated_at",
                    "version",
                    "synchronized",
                    "action",
                    "user_id",
                    "user_id",
                    "user",
                    "_id",
                    "book_metadata_id", "book_metadata", "_id");
    public static final String tableName = "item_image";
    /**
     * readItem ignores md5, urlImage, download_url, base64 and user_id from this projection.
     */
    private String[] columns = {"_id", "book_metadata_id", "last_committer", "page", "base64", "data", "md5", "urlImage", "download_url", "updated_at", "version", "synchronized", "action", "user_id"};

    public ItemImageDao(DatabaseAccess access) {
        super(access);
    }

    private DrawingAnnotationList readAll(Cursor cursor, BookEntry bookMetadata) {
        // Closes the cursor it is given, so callers must not reuse it; an empty result gives an
        // empty list.
        DrawingAnnotationList images = new DrawingAnnotationList();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            DrawingAnnotation image = readItem(cursor, bookMetadata);
            images.add(image);
            cursor.moveToNext();
        }
        cursor.close();
        return images;
    }

    private String buildPageWhere(int page, BookEntry book, UserAccount user, String operator) {
        // The last condition takes the caller's operator: callers that append a further condition
        // pass "AND", and callers that end the clause there pass null.
        String where = conditionWithOperator("page", String.valueOf(page), "AND")
                .concat(conditionWithOperator("book_metadata_id", String.valueOf(book.getId()), "AND"))
                .concat(conditionWithOperator("user_id", String.valueOf(user != null ? user.getId() : 0L), operator));
        return where;
    }

    private DrawingAnnotation readItem(Cursor cursor, BookEntry bookMetadata) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // action is stored as an ordinal integer, read back as text and then parsed.
        Annotation.Action action = Annotation.Action.fromIndex(Integer.valueOf(cursor.getString(cursor.getColumnIndex("action"))));
        int page = cursor.getInt(cursor.getColumnIndex("page"));
        byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        boolean sync = cursor.getInt(cursor.getColumnIndex("synchronized")) == 1;
        int version = cursor.getInt(cursor.getColumnIndex("version"));
        String owner = cursor.getString(cursor.getColumnIndex("last_committer"));
        String updatedAtStr = cursor.getString(cursor.getColumnIndex("updated_at"));

        // updated_at is text written with ViewUtils.formatDate, so it is parsed with the matching
        // ViewUtils.parseDate.
        Date updated_at = ViewUtils.parseDate(updatedAtStr);

        DrawingAnnotation ri = new DrawingAnnotation(id, bookMetadata, page, data, version, updated_at, owner, sync, action);
        return ri;
    }

    private void deleteItem(DrawingAnnotation ri) {
        // Deletes by primary key, so only the row that was read is removed.
        String where = conditionWithOperator("_id", String.valueOf(ri.getId()), null);
        db.delete(tableName, where, null);
    }

    public DrawingAnnotation findByPageAndVersion(int page, int version, BookEntry bookMetadata) {
        // Looks up the book owner's layer for the page with an extra version condition; returns
        // null when none exists and the first row if several match.
        String where = buildPageWhere(page, bookMetadata, bookMetadata.getOwner(), "AND")
                .concat(conditionWithOperator("version", String.valueOf(version), null));

        Cursor cursor = db.query(tableName, columns, where, null, null, null, null);

        DrawingAnnotationList lst = readAll(cursor, bookMetadata);
        if (lst.isEmpty())
            return null;
        DrawingAnnotation ri = lst.get(0);
        ri.setBook(bookMetadata);
        return ri;
    }

    public DrawingAnnotation findByPage(int page, BookEntry book) {
        // Unlike findByPageAndVersion, this never returns null: a page with no stored layer gets a
        // new DrawingAnnotation for the book and page.
        String where = buildPageWhere(page, book, book.getOwner(), null);
        Cursor cursor = db.query(tableName, columns, where, null, null, null, null);

        DrawingAnnotationList lst = readAll(cursor, book);
        if (lst.isEmpty())
            return new DrawingAnnotation(book, page);

        DrawingAnnotation ri = lst.get(0);

        ri.setBook(book);

        return ri;
    }

    public DrawingAnnotation insertItem(DrawingAnnotation ri) {
        ContentValues values = new ContentValues();
        values.put("book_metadata_id", ri.getBook().getId());
        values.put("last_committer", ri.getLastCommitter());
        values.put("page", ri.getPage());
        values.put("data", ri.getData());
        // md5 holds getPath and urlImage holds getTitle; readItem reads neither of them back.
        values.put("md5", ri.getPath());
        values.put("urlImage", ri.getTitle());
        values.put("updated_at", ViewUtils.formatDate(ri.getDate()));
        values.put("version", ri.getVersion());
        // A null user is stored as user 0, where buildPageWhere looks for it.
        values.put("user_id", ri.getUser() != null ? ri.getUser().getId() : 0L);
        values.put("action", ri.getAction().ordinal());
        values.put("synchronized", ri.isSynced());

        // Returns null when the insert fails; otherwise returns the same object with its new row
        // id set.
        long id = db.insert(tableName, null, values);
        if (id == -1)
            return null;
        ri.setId(id);
        return ri;
    }

    public DrawingAnnotation updateItem(DrawingAnnotation ri, boolean changeImage) {
        ContentValues updateValues = new ContentValues();
        // Only these columns change; page, book, user and updated_at keep their stored values, and
        // with changeImage false the stored image data is kept too.
        updateValues.put("version", ri.getVersion());
        updateValues.put("md5", ri.getPath());
        updateValues.put("last_committer", ri.getLastCommitter());
        updateValues.put("synchronized", ri.isSynced());
        updateValues.put("action", ri.getAction().ordinal());
        if (changeImage)
            updateValues.put("data", ri.getData());

        // The row is found by page, book and the layer's own user, not the book owner as in
        // findByPage; when no row matches, the layer is inserted instead, so the call acts as an
        // upsert.
        String where = buildPageWhere(ri.getPage(), ri.getBook(), ri.getUser(), null);
        int rows = db.update(tableName, updateValues, where, null);
        if (rows == 0)
            return insertItem(ri);
        else
            return ri;
    }

    public List<DrawingAnnotation> findUnsynchronized(BookEntry metadata) {

        // Needs a book with a non-null owner; returns that owner's rows for the book whose
        // synchronized flag is 0.
        String where = conditionWithOperator("book_metadata_id", String.valueOf(metadata.getId()), "AND")
                .concat(conditionWithOperator("user_id", String.valueOf(metadata.getOwner().getId()), "AND"))
                .concat(conditionWithOperator("synchronized", "0", null));

        Cursor cursor = db.query(tableName, columns, where, null, null, null, null);

        return readAll(cursor, metadata);
    }

    public void removeStale(DrawingAnnotationList actualResources, BookEntry metadata) {
        // Selects the owner's rows for the book with the version condition built from "<> 0", then
        // keeps as stale only those whose page has no entry in actualResources.
        String where = conditionWithOperator("book_metadata_id", String.valueOf(metadata.getId()), "AND")
                .concat(conditionWithOperator("user_id", String.valueOf(metadata.getOwner().getId()), "AND"))
                .concat(conditionWithOperator("version", "<> " + String.valueOf(0), null));

        Cursor cursor = db.query(tableName, columns, where, null, null, null, null);

        ArrayList<DrawingAnnotation> staleResources = readAll(cursor, metadata);

        for (DrawingAnnotation r : actualResources) {
            for (DrawingAnnotation sr : staleResources) {
                // remove is followed at once by break, so the for-each never advances over the
                // changed list, and each actual entry clears one stale row of the same page. For
                // example, stored pages 1, 2 and 3 with actual page 2 leave pages 1 and 3 to
                // delete.
                if (r.getPage() == sr.getPage()) {
                    staleResources.remove(sr);
                    break;
                }
            }
        }

        // An empty actualResources deletes every selected row.
        for (DrawingAnnotation sr : staleResources) {
            deleteItem(sr);
        }
    }

    public void deleteByUser(UserAccount user, BookEntry book) {
        // Removes all of the user's rows for the book, whatever their version or sync state.
        String where = conditionWithOperator("book_metadata_id", String.valueOf(book.getId()), "AND")
                .concat(conditionWithOperator("user_id", String.valueOf(user.getId()), ""));
        db.delete(tableName, where, null);
    }
}
