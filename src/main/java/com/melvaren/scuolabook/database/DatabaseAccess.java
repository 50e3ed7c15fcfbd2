/*
 * Declares the database handler: opening and closing the SQLite database, both of which may throw
 * InvalidObjectException, and handing out the database and each DAO, such as the file DAO
 * BookDao's constructor takes.
 */
package com.melvaren.scuolabook.database;

import android.database.sqlite.SQLiteDatabase;

import java.io.InvalidObjectException;

/**
 * Interface for the database handler
 * 
 */
public interface DatabaseAccess
{

	/**
	 * opens the database
	 */
	public SQLiteDatabase openDatabase() throws InvalidObjectException;

	/**
	 * closes the database
	 */
	public void closeDatabase() throws InvalidObjectException;

	public AnnotationDao getSyncDao();

	public QuizAnswerDao getChapterDao();

	public ItemImageDao getResourceDao();

	public BookmarkDao getBookmarkDao();

	public BookDao getBookDao();

	public FileMetadataDao getBookFileDao();

	public UserDao getLookupDao();
	
	public SQLiteDatabase getDatabase();

}
