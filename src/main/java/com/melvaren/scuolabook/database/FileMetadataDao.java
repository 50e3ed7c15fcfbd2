/*
 * Maps a book's file rows between the file_metadata table and BookFile objects. toContentValues
 * and readFile are paired, so a file written by insertFile or updateFile reads back with the same
 * values. insertFile reads the stored row back so that the caller receives the database id.
 * readFile builds each BookFile through AttachmentFactory and gives it a location from
 * resolveActivationKey for the owning book.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.storage.FileStore;

import java.util.ArrayList;
import java.util.List;

public class FileMetadataDao extends BaseDao {
    public static final String CREATE_TABLE_SQL =
            String.format ("create table %s (%s integer primary key autoincrement,%s string not null, %s string not null, %s string, %s string, %s integer,%s string, %s string, %s string, %s integer not null, %s bool not null, %s bool, %s integer not null, "
                            + "FOREIGN KEY (%s) REFERENCES %s (%s))",
                    "file_metadata",
                    "_id","resource_url",
                    "path",
                    "download_url",
                    "name",
                    "size",
                    "md5",
                    "activation_key",
                    "mime_type",
                    "type",
                    "is_updated",
                    "is_old_file",
                    "book_metadata_id",
                    "book_metadata_id", "book_metadata", "_id");
    /**
     * DatabaseHelper.onUpgrade runs this and then MARK_OLD_FILES_SQL on files older than version
     * 4, which sets is_old_file to 1 on rows with type 2 and a non-null activation_key.
     */
    public static final String ADD_IS_OLD_FILE_SQL = String.format("alter table %s add column %s bool", "file_metadata", "is_old_file");
    public static final String MARK_OLD_FILES_SQL = String.format("update %s set %s = 1 where %s = 2 and %s is not null","file_metadata","is_old_file","type","activation_key");
    public static final String tableName = "file_metadata";
    /**
     * Projection for readFile; book_metadata_id is left out because the caller passes in the
     * owning BookEntry.
     */
    private String[] columns = { "_id", "resource_url", "path", "download_url", "name", "size", "md5", "activation_key", "mime_type", "type", "is_updated", "is_old_file"};
    private AttachmentFactory metadataFactory;
        
    protected FileMetadataDao(DatabaseAccess access, FileStore prefs) {
        super(access);
        metadataFactory = new AttachmentFactory(prefs);
    }
    
    private BookFile readFile(BookEntry meta, Cursor cursor) {
    	long id = cursor.getLong(cursor.getColumnIndex("_id"));
    	// type holds the FileType ordinal that toContentValues writes.
    	BookFile.FileType type = BookFile.FileType.fromIndex(cursor.getInt(cursor.getColumnIndex("type")));
    	String url = cursor.getString(cursor.getColumnIndex("resource_url"));
        // The download_url column carries the value stored from getChecksum, and md5 carries the
        // value from getUrl; these mappings must stay mirrored with toContentValues.
        String checksum = cursor.getString(cursor.getColumnIndex("download_url"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int size = cursor.getInt(cursor.getColumnIndex("size"));
        String md5 = cursor.getString(cursor.getColumnIndex("md5"));
        String activationKey = cursor.getString(cursor.getColumnIndex("activation_key"));
        String mime = cursor.getString(cursor.getColumnIndex("mime_type"));
        boolean isUpdated = cursor.getInt(cursor.getColumnIndex("is_updated")) == 1;
        // toContentValues never writes is_old_file, so this is true only where MARK_OLD_FILES_SQL
        // set it; a NULL reads as 0 and gives false.
        boolean isOld = cursor.getInt(cursor.getColumnIndex("is_old_file")) == 1;

        BookFile df = metadataFactory.newAttachment(id, type, resolveActivationKey(meta, type), name, url, size, md5);
        df.setChecksum(checksum);
        df.setActKey(activationKey);
        df.setEnabled(isUpdated);
        df.setCached(isOld);
        df.setAltKey(mime);
        return df;
    }

    private String resolveActivationKey(BookEntry meta, BookFile.FileType type) {
        // Guide books use the fixed guide directory for every file type; other books ask the
        // BookEntry for a location per type.
        if (meta.isGuide()) {
            return StoragePaths.guideDir;
        }
        return meta.getPathFor(type);
    }
    
    private ContentValues toContentValues(BookFile df) {
    	ContentValues values = new ContentValues();
    	values.put("resource_url", df.getTitle());
    	values.put("path", df.getFolder());
    	values.put("download_url", df.getChecksum());
    	values.put("name", df.getFileName());
    	values.put("size", df.getPages());
    	values.put("md5", df.getUrl());
    	// Without a key the column is omitted: on insert it stays NULL, and on update the stored
    	// key is kept.
    	if (df.hasActKey()) {
    		values.put("activation_key", df.getActKey());
    	}
    	values.put("mime_type", df.getAltKey());
    	values.put("type", df.getFileType().ordinal());
    	values.put("is_updated", df.isEnabled());
    	return values;
    }
    
    public BookFile insertFile(BookEntry metadata, BookFile df) {
    
    	ContentValues values = toContentValues(df);
    	// The owning book is set only on insert; updateFile never changes it.
    	values.put("book_metadata_id", metadata.getId());

        long id = db.insert(tableName, null, values);
        // insert returns -1 on failure, reported as null.
        if (id == -1)
            return null;

        // Reads the row back so the returned BookFile carries the new id and the stored
        // is_old_file value.
        Cursor nc = db.query(tableName, columns, "_id = " + id, null, null, null, null);
        nc.moveToFirst();
        df = readFile(metadata, nc);
        
        nc.close();

        return df;
    }
    
    public List<BookFile> findByBook(BookEntry meta) {
        List<BookFile> filesList = new ArrayList<BookFile>();
        Cursor cursor = db.query(tableName, columns, "book_metadata_id = " + meta.getId(), null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	BookFile df = readFile(meta, cursor);
        	filesList.add(df);
            cursor.moveToNext();
        }
        cursor.close();
        return filesList;
    }
    
    public boolean updateFile(BookFile file) {
    	ContentValues values = toContentValues(file);
        // Matches by id alone and returns true when at least one row changed; an id with no row
        // gives false.
        return db.update(tableName, values, "_id = " + file.getId(), null) > 0;
    }
}
