/*
 * Opens the SQLite file "scuolabook.db" through a reference count shared by all callers, and hands
 * out a new DAO on each request, each bound back to this helper. The first openDatabase or
 * getDatabase call picks writable or readable mode and opens the connection. Later calls reuse
 * that connection until closeDatabase has been called as many times. onCreate builds the schema
 * from the DAOs' SQL constants, and onUpgrade patches older files step by step.
 */
package com.melvaren.scuolabook.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.InvalidObjectException;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseAccess {
	
	/**
	 * Database version
 	 * */
	private static final int DATABASE_VERSION = 5;

	private SQLiteDatabase database;
	private boolean readOnly;
	/**
	 * Counts open calls not yet matched by closeDatabase; the connection is opened when the count
	 * reaches 1 and closed, with database set to null, when it returns to 0.
	 */
	private int openCount;
	private FileStore preferences;
	
	@Inject
	public DatabaseHelper(Context context, FileStore prefs) {
		super(context, "scuolabook.db",null,DATABASE_VERSION);
		preferences = prefs;
	}
	
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		// Counts the matching rows in sqlite_master; a null cursor is treated as a missing table.
		final Cursor c =  db.rawQuery(String.format("select name from sqlite_master where type='table' and name='%s'", tableName), null);
		if(c != null) {
			int count = c.getCount();
			c.close();	
			return count > 0;
		} else return false;
	}
	
	/**
	 * Get a writable database
	 */
	@Override
	public SQLiteDatabase openDatabase() throws InvalidObjectException {
		// Throws while a readable connection opened by getDatabase is still held, before the count
		// is touched.
		if(readOnly)
			throw new InvalidObjectException("Cannot open a readable database");
		++openCount;
		if(openCount == 1) {
			readOnly = false;
			database = super.getWritableDatabase();
		}
		return database;
	}

	@Override
	public UserDao getLookupDao() {
		return new UserDao(this);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		++openCount;
		if(openCount == 1) {
			readOnly = true;
			database = super.getReadableDatabase();
		}
			
		return database;
	}
	
	@Override
	public QuizAnswerDao getChapterDao() {
		return new QuizAnswerDao(this);
	}

	@Override
	public ItemImageDao getResourceDao() {
		return new ItemImageDao(this);
	}

	@Override
	public BookDao getBookDao() {
		return new BookDao(this, preferences);
	}

	@Override
	public FileMetadataDao getBookFileDao() {
		return new FileMetadataDao(this, preferences);
	}

	@Override
	public BookmarkDao getBookmarkDao() {
		return new BookmarkDao(this);
	}

	@Override
	public void closeDatabase() throws InvalidObjectException {
		if(openCount == 0)
			throw new InvalidObjectException("Cannot close an already closed database");
		--openCount;
		if(openCount == 0) {
			super.close();
			database = null;
		}
		// This is cleared on every close, not only when the count reaches 0.
		readOnly = false;
	}

	@Override
	public AnnotationDao getSyncDao() {
		return new AnnotationDao(this, preferences);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite accepts a foreign key to a table created later, so file_metadata may be created
		// before book_metadata here.
		db.execSQL(UserDao.CREATE_TABLE_SQL);
		db.execSQL(FileMetadataDao.CREATE_TABLE_SQL);
		db.execSQL(BookDao.createTableSql);
		db.execSQL(NotificationDao.CREATE_TABLE_SQL);
		db.execSQL(ItemImageDao.CREATE_TABLE_SQL);
		db.execSQL(BookmarkDao.createTableSql);
		db.execSQL(AnnotationDao.CREATE_TABLE_SQL);
		db.execSQL(QuizAnswerDao.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An SQLException ends the remaining steps and is only printed, not rethrown, so the
		// upgrade still completes and the new version is recorded.
		try {
			if(!tableExists(db, "quiz_answer"))
				db.execSQL(QuizAnswerDao.CREATE_TABLE_SQL);
			if(!tableExists(db, "annotation")) {
				db.execSQL(AnnotationDao.CREATE_TABLE_SQL);
				// SELECT * copies by column position, so item_annotation must have the same column
				// order as the new table; the old table is dropped afterwards.
				db.execSQL(String.format(Locale.ENGLISH, "INSERT INTO %s SELECT * FROM %s", "annotation","item_annotation"));
				db.execSQL("DROP TABLE item_annotation");
			}
			if(tableExists(db, "user")) {
				if(newVersion > oldVersion && oldVersion < 4)
					db.execSQL(UserDao.ADD_SESSION_COLUMN_SQL);
			}
			if(tableExists(db, FileMetadataDao.tableName)) {
				if(newVersion > oldVersion && oldVersion < 4) {
					db.execSQL(FileMetadataDao.ADD_IS_OLD_FILE_SQL);
					db.execSQL(FileMetadataDao.MARK_OLD_FILES_SQL);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
