/*
 * Keeps the bookmarks of each user's books in the item_bookmark table, one row per bookmark, tied
 * to a book_metadata row and a user. The action column marks deletions. Lookups for display and
 * for a single page skip rows whose action is DELETE, while listUnsynced returns every row whose
 * synchronized value is 0. Reads build Bookmark objects by column name. Updates either target one
 * _id or go through updateIfNewer, which only writes over a lower stored version.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.BookmarkList;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.Date;
import java.util.List;

public class BookmarkDao extends BaseDao
{
	/**
	 * label, updated_at, version and action are required, which is why insertBookmark saves a null
	 * label as an empty string. synchronized defaults to 0.
	 */
	public static final String createTableSql = String.format(
			"create table %s (%s integer primary key autoincrement, %s string not null, %s string, "
					+ "%s integer not null, %s string not null, %s string not null, "
					+ "%s string not null, %s integer not null default 0, "
					+ "%s string not null, %s integer, FOREIGN KEY (%s) REFERENCES %s (%s), "
					+ "FOREIGN KEY (%s) REFERENCES %s (%s))", "item_bookmark", "_id", "book_metadata_id",
			"last_committer", "page", "label", "updated_at", "version", "synchronized",
			"action", "user_id", "user_id", "user", "_id", "book_metadata_id", "book_metadata", "_id" );

	/**
	 * book_metadata_id and user_id are not read, because readBookmark takes the book from its
	 * caller. Each column is found by name, so the order here is free.
	 */
	private String[] columns = new String[] { "_id", "last_committer", "page", "label",
			"updated_at", "version", "synchronized", "action" };

	public BookmarkDao(DatabaseAccess databaseAccess )
	{
		super( databaseAccess );
	}

	/**
	 * Builds one bookmark per row, all tied to the given book, and closes the cursor. An empty
	 * cursor gives an empty list.
	 */
	private BookmarkList readBookmarks(Cursor cursor, BookEntry book )
	{
		BookmarkList bookmarks = new BookmarkList();
		cursor.moveToFirst();

		while( ! cursor.isAfterLast() )
		{
			Bookmark bookmark = readBookmark( cursor, book );
			bookmarks.add( bookmark );
			cursor.moveToNext();
		}
		cursor.close();
		return bookmarks;
	}

	/**
	 * Writes every mutable field except page, book and user. Returns true when where matched at
	 * least one row.
	 */
	private boolean updateBookmark( Bookmark bookmark, String where, String[] params )
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put( "action", bookmark.getAction().ordinal() );
		updateValues.put( "label", bookmark.getLabel() );
		updateValues.put( "last_committer", bookmark.getLastCommitter() );
		updateValues.put( "synchronized", bookmark.isSynced() );
		String serverDate = ViewUtils.formatDate( bookmark.getDate() );
		updateValues.put( "updated_at", serverDate );
		updateValues.put( "version", bookmark.getVersion() );
		int rowsAffected = db.update( "item_bookmark", updateValues, where, params );
		return rowsAffected > 0;
	}

	private Bookmark readBookmark( Cursor cursor, BookEntry book )
	{
		long id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
		int page = cursor.getInt( cursor.getColumnIndex( "page" ) );
		String label = cursor.getString( cursor.getColumnIndex( "label" ) );
		Date dbModetifiedAt = ViewUtils.parseDate( cursor.getString( cursor.getColumnIndex( "updated_at" ) ) );
		int version = cursor.getInt( cursor.getColumnIndex( "version" ) );
		boolean isSynched = ViewUtils.toBoolean( cursor.getInt( cursor.getColumnIndex( "synchronized" ) ) );
		Annotation.Action action = Annotation.Action.fromIndex( cursor.getInt( cursor.getColumnIndex( "action" ) ) );
		String lastCommitter = cursor.getString( cursor.getColumnIndex( "last_committer" ) );
		return new Bookmark( id, book, label, page, version,dbModetifiedAt, lastCommitter, isSynched, action );
	}

	/**
	 * Returns the first bookmark on this page of the book, for the book's owner, whose action is
	 * not DELETE. Gives null when the book or owner is missing or no row matches. The params
	 * follow the order of the conditions built below.
	 */
	public Bookmark findDeletedBookmark(int page, BookEntry book )
	{
		Bookmark bookmark = null;
		if( book != null && book.getOwner() != null )
		{
			UserAccount owner = book.getOwner();
			String[] params = new String[] { String.valueOf( page ),
					String.valueOf( book.getId() ),
					String.valueOf( owner.getId() ), String.valueOf( Annotation.Action.DELETE.ordinal() ) };
			String where = "";
			where += equalsCondition( "page", "AND" );
			where += equalsCondition( "book_metadata_id", "AND" );
			where += equalsCondition( "user_id", "AND" );
			where += notEqualsCondition( "action", null );
			Cursor cursor = db.query( "item_bookmark", columns, where, params, null, null, null );
			cursor.moveToFirst();
			if( cursor.getCount() != 0 )
			{
				bookmark = readBookmark( cursor, book );
				bookmark.setBook( book );
			}
			cursor.close();
		}

		return bookmark;
	}

	/**
	 * A null label, or the text null, is saved as an empty string for the required label column.
	 * The bookmark must have a book and a user. SQLiteDatabase.insert gives -1 on failure, which
	 * becomes a null return; otherwise the bookmark takes its new row id.
	 */
	public Bookmark insertBookmark( Bookmark b )
	{
		String label = b.getLabel();
		if( label == null || label.equals( "null" ) )
			b.setLabel( "" );
		ContentValues values = new ContentValues();
		values.put( "book_metadata_id", b.getBook().getId() );
		values.put( "last_committer", b.getLastCommitter() );
		values.put( "page", b.getPage() );
		values.put( "label", b.getLabel() );
		String serverDate = ViewUtils.formatDate( b.getDate() );
		values.put( "updated_at", serverDate );
		values.put( "version", b.getVersion() );
		values.put( "user_id", b.getUser().getId() );
		values.put( "action", b.getAction().ordinal() );
		values.put( "synchronized", b.isSynced() );
		long id = db.insert( "item_bookmark", null, values );
		if( id == -1 )
			return null;
		else
		{
			b.setId( id );
			return b;
		}
	}

	/**
	 * Rows ordered by page, with rows marked DELETE left out. The book must have an owner.
	 */
	public BookmarkList findBookmarksForBook( BookEntry book )
	{
		String where = "";
		String[] params = new String[] { String.valueOf( book.getId() ),
				String.valueOf( book.getOwner().getId() ), String.valueOf( Annotation.Action.DELETE.ordinal() )
		};
		where = where + equalsCondition( "book_metadata_id", "AND" );
		where = where + equalsCondition( "user_id", "AND" );
		where = where + notEqualsCondition( "action", null );
		Cursor cursor = db.query( "item_bookmark", columns, where, params, null, null, "page" );
		return readBookmarks( cursor, book );
	}

	/**
	 * Removes every row for this user and book, whatever its action or sync state. The delete
	 * count is not checked, so zero removed rows still gives true.
	 */
	public boolean deleteBookmarksForBook( UserAccount owner, BookEntry entry )
	{
		String where = "";
		where = where + conditionWithOperator( "user_id", String.valueOf( owner.getId() ), "AND" );
		where = where + conditionWithOperator( "book_metadata_id", String.valueOf( entry.getId() ), null );
		long ret = db.delete( "item_bookmark", where, null );
		return ret != -1;
	}

	/**
	 * Lists the rows for the book's owner whose synchronized value is 0, including those whose
	 * action is DELETE.
	 */
	public List<Bookmark> listUnsynced( BookEntry book )
	{
		String where = "";
		String[] params = new String[] { String.valueOf( book.getId() ),
				String.valueOf( book.getOwner().getId() ), String.valueOf( 0 ) };
		where = where + equalsCondition( "book_metadata_id", "AND" );
		where = where + equalsCondition( "user_id", "AND" );
		where = where + equalsCondition( "synchronized", null );
		Cursor cursor = db.query( "item_bookmark", columns, where, params, null, null, null );
		return readBookmarks( cursor, book );
	}

	public boolean deleteBookmark( Bookmark bookmark )
	{
		int rowsDeleted = db.delete( "item_bookmark", "_id=?",
				new String[] { String.valueOf( bookmark.getId() ) } );
		return rowsDeleted > 0;
	}

	/**
	 * Updates whichever row has this bookmark's id.
	 */
	public boolean updateBookmarkById( Bookmark bookmark )
	{
		String where = equalsCondition( "_id", null );
		String[] params = new String[] { String.valueOf( bookmark.getId() ) };
		return updateBookmark( bookmark, where, params );
	}

	// WHERE page=? AND book_metadata_id=? AND user_id=? AND version < ?
	public boolean updateIfNewer( Bookmark bookmark )
	{
		// The version is appended to the text, while the other three values are bound. For
		// example, with a stored version of 2, a bookmark at version 3 updates the row and returns
		// true, but at version 2 no row matches and false comes back.
		String where = equalsCondition( "page", "AND" );
		where= where + equalsCondition( "book_metadata_id", "AND");
		where= where + equalsCondition( "user_id", "AND");
		where= where + "version < " + bookmark.getVersion();
		String[] whereArgs = new String[] { String.valueOf( bookmark.getPage() ),
				String.valueOf( bookmark.getBook().getId() ),
				String.valueOf( bookmark.getUser().getId() )
		};
		return updateBookmark( bookmark, where, whereArgs );
	}
}
