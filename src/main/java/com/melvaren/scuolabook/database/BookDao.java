/*
 * Stores each book's metadata in the book_metadata table and keeps it in step with the book's
 * files, which go through the file DAO taken from the same DatabaseAccess. Reads turn cursor rows
 * into entries by column position and then attach each stored file to a licence slot by its type.
 * New books go through persistBook, which inserts the row before its files. Known books go through
 * mergeBook, where file versions decide which copy of each file wins. reconcileBooks ties these
 * together: each incoming entry is matched by ref and user, then stored or merged, and every local
 * row left unmatched is deleted.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melvaren.scuolabook.exception.DataException;
import com.melvaren.scuolabook.auth.BookLibrary.SortOrder;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDao extends BaseDao
{
	/**
	 * Placeholders are filled in order. last_read_page, last_read, timestamp and user_id may be
	 * null, and every other column is required. user_id references the user table's _id, and a
	 * null user_id marks a book with no owner.
	 */
	public static final String createTableSql = String
			.format( "create table %s (%s integer primary key autoincrement, "
							+ "%s string not null, %s string not null, %s string not null, "
							+ "%s string not null, %s string not null, %s integer not null, "
							+ "%s integer not null, %s integer, %s double not null, %s date, "
							+ "%s string not null, %s integer not null, %s integer not null, %s integer not null, "
							+ "%s integer not null, %s integer not null, %s integer not null, %s integer not null, "
							+ "%s integer not null, %s integer not null,%s integer not null, "
							+ "%s integer not null, %s integer not null, "
							+ "%s string,%s integer, FOREIGN KEY (%s) REFERENCES %s (%s))",
					"book_metadata", "_id", "book_ref", "title", "author", "publisher", "file_format", "version", "total_pages",
					"last_read_page", "megabyte", "last_read", "drm_type", "pdf_version", "plus_version", "spine_version",
					"items_version", "blocks_version", "instruments_version", "assets_version", "quiz_version",
					"low_image_version", "hight_image_version", "total_quiz", "book_type", "timestamp", "user_id",
					"user_id", "user", "_id" );

	/**
	 * readBook reads each value by its position in this array, not by name, so moving or adding a
	 * column here shifts every read after it. user_id is left out because the owner comes from the
	 * caller.
	 */
	private String[] columns = new String[] { "_id", "book_ref", "title", "author", "publisher", "file_format",
			"version", "total_pages", "last_read_page", "megabyte", "last_read", "drm_type",
			"pdf_version", "plus_version", "spine_version", "items_version", "blocks_version",
			"instruments_version", "assets_version", "quiz_version", "low_image_version", "hight_image_version",
			"total_quiz", "book_type", "timestamp" };

	private FileMetadataDao bookFileDao;

	protected BookDao(DatabaseAccess databaseAccess, FileStore fileStore )
	{
		super( databaseAccess );
		bookFileDao = databaseAccess.getBookFileDao();
	}

	/**
	 * Gives back the entry to use for an incoming book. An unknown ref for this user is stored as
	 * new, and differing serials are merged with the stored row. When the serials match, the entry
	 * is returned as passed, without the stored row's id. A missing entry or key throws, as does
	 * persistBook for an incomplete new book, and mergeBook may give null when no row was updated.
	 */
	private BookEntry resolveBookRef( UserAccount user, BookEntry unresolvedEntry ) throws DataException
	{
		if( unresolvedEntry == null || unresolvedEntry.getKey() == null )
			throw new DataException("Missing ref on book" );
		BookEntry storedEntry = findByUserAndRef( user, unresolvedEntry.getKey() );
		if( storedEntry != null )
		{
			if( ! unresolvedEntry.hasSameSerial( storedEntry ) )
			{
				// differs from the stored entry: merge them
				unresolvedEntry = mergeBook( unresolvedEntry, storedEntry );
			}
		}
		else
		{
			// save book entry
			persistBook( unresolvedEntry );
		}
		return unresolvedEntry;
	}

	/**
	 * Builds one entry per row and fills its licence slots from the file DAO, and a DataException
	 * skips just that row. An empty cursor gives an empty list. The cursor and the file DAO are
	 * both closed before returning, so the cursor must not be reused by the caller.
	 */
	private BookEntryList readBooks(UserAccount bookUser, Cursor cursor )
	{
		BookEntryList bookEntries = new BookEntryList();

		cursor.moveToFirst();
		bookFileDao.openWritable();
		while( ! cursor.isAfterLast() )
		{
			try
			{
				BookEntry book = readBook( bookUser, cursor );
				List<BookFile> files = bookFileDao.findByBook( book );
				for( BookFile file : files )
				{
					// The first matching type wins, checked in the order high-res, low-res, PDF,
					// plus, quiz. A file of none of these types is dropped, and a later file of
					// the same type replaces an earlier one.
					if( file.isHighRes() )
						book.setActiveLicence( file );
					else if( file.isLowRes() )
						book.setPendingLicence( file );
					else if( file.isPdf() )
						book.setCurrentLicence( file );
					else if( file.isPlus() )
						book.setOldLicence( file );
					else if( file.isQuiz() )
						book.setTrialLicence(file);
				}
				bookEntries.add( book );
			}
			catch( DataException e )
			{
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		bookFileDao.close();
		cursor.close();
		return bookEntries;
	}

	/**
	 * Ties go to remote: local wins only when its version is strictly higher. It then takes
	 * remote's id, is disabled and written over remote's file row; with no remote file, it is
	 * added to book's files.
	 */
	private BookFile newerFile(BookEntry book, BookFile local, BookFile remote, int localversion, int remoteversion)
	{
		// For example, versions 4 against 3 keep local. 3 against 3, or 2 against 3, return remote
		// unchanged, which may be null.
		if( localversion > remoteversion )
		{
			if( remote == null )
				return bookFileDao.insertFile( book, local );
			local.setId( remote.getId() );
			local.setEnabled( false );
			bookFileDao.updateFile( local );
			return local;
		}
		return remote;
	}

	/**
	 * Gives the ORDER BY text for db.query. Title, author and publisher sort ascending, and any
	 * other order lists the most recently read first. Rows with no last_read sort last, since
	 * SQLite ranks NULL lowest.
	 */
	private String sortClause(SortOrder order)
	{
		switch( order )
		{
			case TITLE:
				return "title";
			case AUTHOR:
				return "author";
			case PUBLISHER:
				return "publisher";
			default:
				return "last_read DESC ";
		}
	}

	/**
	 * Indexes follow the columns array. The low and high image version columns become the entry's
	 * rank and order, which mergeBook later compares for the pending and active licences.
	 */
	private BookEntry readBook(UserAccount owner, Cursor cursor ) throws DataException
	{
		// The row id is kept as the entry's id; every update and delete matches _id against
		// it.
		long id = cursor.getLong( 0 );
		String key = cursor.getString( 1 );
		String title = cursor.getString( 2 );
		String author = cursor.getString( 3 );
		String publisher = cursor.getString( 4 );
		String fileFormat = cursor.getString( 5 );
		int serial = cursor.getInt( 6 );
		int pages = cursor.getInt( 7 );
		int lastReadPage = cursor.getInt( 8 );
		float megabytes = cursor.getFloat( 9 );
		String lastRead = cursor.getString( 10 );
		String folder = cursor.getString( 11 );
		int currentLicenseVersion = cursor.getInt( 12 );
		int oldLicenseVersion = cursor.getInt( 13 );
		int activeSpineVersion = cursor.getInt( 14 );
		int activeItemsVersion = cursor.getInt( 15 );
		int activeBlocksVersion = cursor.getInt( 16 );
		int activeInstrumentsVersion = cursor.getInt( 17 );
		int activeAssetsVersion = cursor.getInt(18);
		int trialLicenseVersion = cursor.getInt(19);
		int pendingLicenceVersion = cursor.getInt( 20 );
		int activeLicenseVersion = cursor.getInt( 21 );
		int quizCount = cursor.getInt( 22 );
		BookEntry.BookSource source = BookEntry.BookSource.fromCode( cursor.getInt( 23 ) );
		String timestamp = cursor.getString( 24 );
		BookEntry bookEntry = new BookEntry(owner, source, key, title, author, publisher,
				pages, megabytes, serial, currentLicenseVersion, oldLicenseVersion,
				activeSpineVersion, activeItemsVersion, activeBlocksVersion,
				activeInstrumentsVersion, activeAssetsVersion, trialLicenseVersion, fileFormat, folder);
		bookEntry.setId( id );
		bookEntry.setRank( pendingLicenceVersion );
		bookEntry.setOrder( activeLicenseVersion );
		bookEntry.setQuizCount( quizCount );
		bookEntry.setTimestamp( timestamp );
		bookEntry.setLastReadPage( lastReadPage );
		// updateLastRead stores this column as ViewUtils.formatDate text, so parseDate reads it
		// back in the same form.
		Date returnDate = ViewUtils.parseDate( lastRead );
		bookEntry.ignoreDate( returnDate );
		return bookEntry;
	}

	/**
	 * Writes a new row from the entry and gives the entry the new row id. timestamp and last_read
	 * stay null until their update methods run.
	 */
	private BookEntry insertBook( BookEntry entry )
	{
		// A new row always starts with last read page 1.
		entry.setLastReadPage( 1 );
		ContentValues contentValues = new ContentValues();
		contentValues.put( "book_ref", entry.getKey() );
		contentValues.put( "title", entry.getTitle() );
		contentValues.put( "author", entry.getAuthor() );
		contentValues.put( "publisher", entry.getPublisher() );
		contentValues.put( "file_format", entry.getFileFormat() );
		contentValues.put( "version", entry.getSerial() );
		contentValues.put( "total_pages", entry.getNumberOfPages() );
		contentValues.put( "megabyte", entry.getMegabytes() );
		contentValues.put( "plus_version", entry.getAttempts() );
		contentValues.put( "spine_version", entry.getSpineVersion( ) );
		contentValues.put( "items_version", entry.getItemsVersion( ) );
		contentValues.put( "blocks_version", entry.getBlocksVersion( ) );
		contentValues.put( "instruments_version", entry.getInstrumentsVersion( ) );
		contentValues.put( "assets_version", entry.getAssetsVersion( ) );
		contentValues.put( "quiz_version", entry.getLevel( ) );
		contentValues.put( "low_image_version", entry.getRank( ) );
		contentValues.put( "hight_image_version", entry.getOrder( ) );
		contentValues.put( "pdf_version",  entry.getFlags( ) );
		contentValues.put( "last_read_page", entry.getLastReadPage( )  );
		contentValues.put( "book_type", entry.getSource().ordinal());
		// Without an owner, user_id stays null, so findAllSorted and searchBooks return the book
		// for any user.
		if( entry.hasOwner() )
			contentValues.put( "user_id", entry.getOwner().getId() );
		contentValues.put( "drm_type", entry.getHash() );
		contentValues.put( "total_quiz", entry.getQuizCount() );
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is then
		// set as the entry's id.
		long id = db.insert( "book_metadata", null, contentValues );
		entry.setId( id );
		return entry;
	}

	/**
	 * Only the stored column changes; the entry's own last read page keeps its old value.
	 */
	public BookEntry updateLastReadPage( BookEntry entry, int page )
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put( "last_read_page", page );
		String where = conditionWithOperator( "_id", String.valueOf( entry.getId() ), null );
		db.update( "book_metadata", updateValues, where, null );
		return entry;
	}

	public BookEntry updateVersions(BookEntry entry, int spineVersion, int assetsVersion,
			int itemsVersion, int instrumentsVersion, int blocksVersion )
	{
		// Each version goes to the field of its name, matching the columns written below.
		entry.setSpineVersion( spineVersion );
		entry.setItemsVersion( itemsVersion );
		entry.setAssetsVersion( assetsVersion );
		entry.setInstrumentsVersion( instrumentsVersion );
		entry.setBlocksVersion( blocksVersion );
		ContentValues updateValues = new ContentValues();
		updateValues.put( "spine_version", entry.getSpineVersion() );
		updateValues.put( "assets_version", entry.getAssetsVersion() );
		updateValues.put( "items_version", entry.getItemsVersion() );
		updateValues.put( "instruments_version", entry.getInstrumentsVersion() );
		updateValues.put( "blocks_version", entry.getBlocksVersion() );
		String where = "_id = " + entry.getId();
		db.update( "book_metadata", updateValues, where, null );
		return entry;
	}

	/**
	 * Resolves each licence slot with newerFile, comparing oldBook's version fields with
	 * newBook's, then writes oldBook's metadata over the row whose _id is newBook's id. The old
	 * and trial slots are merged only when oldBook has them. last_read_page, last_read, timestamp
	 * and the five content versions are not in the update, so their stored values stay. oldBook
	 * must have an owner.
	 */
	public BookEntry mergeBook( BookEntry oldBook, BookEntry newBook )
	{
		bookFileDao.openReadable();
		// For example, a rank of 2 against 1 writes oldBook's pending file over newBook's file
		// row, while 1 against 1 keeps newBook's file.
		oldBook.setPendingLicence(newerFile( newBook, oldBook.getPendingLicence(), newBook.getPendingLicence(), oldBook.getRank(), newBook.getRank() ) );
		oldBook.setActiveLicence( newerFile( newBook, oldBook.getActiveLicence(), newBook.getActiveLicence(), oldBook.getOrder(), newBook.getOrder() ) );
		if( oldBook.getOldLicence() != null )
			oldBook.setOldLicence( newerFile( newBook, oldBook.getOldLicence(), newBook.getOldLicence(), oldBook.getAttempts(), newBook.getAttempts()) );
		oldBook.setCurrentLicence( newerFile( newBook, oldBook.getCurrentLicence(), newBook.getCurrentLicence(), oldBook.getFlags(), newBook.getFlags() ) );
		if( oldBook.getTrialLicence() != null)
			oldBook.setTrialLicence( newerFile( newBook, oldBook.getTrialLicence(), newBook.getTrialLicence(), oldBook.getLevel(), newBook.getLevel() ) );
		bookFileDao.close();

		ContentValues contentValues = new ContentValues();
		contentValues.put( "book_ref", oldBook.getKey() );
		contentValues.put( "title", oldBook.getTitle() );
		contentValues.put( "author", oldBook.getAuthor() );
		contentValues.put( "publisher", oldBook.getPublisher() );
		contentValues.put( "file_format", oldBook.getFileFormat() );
		contentValues.put( "version", oldBook.getSerial() );
		contentValues.put( "total_pages", oldBook.getNumberOfPages() );
		contentValues.put( "megabyte", oldBook.getMegabytes() );
		contentValues.put( "drm_type", oldBook.getHash() );
		contentValues.put( "user_id", oldBook.getOwner().getId() );
		contentValues.put( "pdf_version", oldBook.getFlags() );
		contentValues.put( "plus_version", oldBook.getAttempts() );
		contentValues.put( "quiz_version", oldBook.getLevel() );
		contentValues.put( "low_image_version", oldBook.getRank() );
		contentValues.put( "hight_image_version", oldBook.getOrder() );
		contentValues.put( "total_quiz", oldBook.getQuizCount() );
		contentValues.put( "book_type", oldBook.getSource().ordinal() );
		// newBook's id names the stored row, because resolveBookRef passes the entry read from the
		// database as newBook. No matching row gives null.
		int rows = db.update( "book_metadata", contentValues, "_id = " + newBook.getId(), null );
		if( rows == 0)
			return null;
		else
		{
			oldBook.setId( newBook.getId() );
			return oldBook;
		}
	}

	/**
	 * Unlike updateLastReadPage, this sets the value on the entry as well as in its row.
	 */
	public BookEntry updateTimestamp(BookEntry entry, String timestamp )
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put( "timestamp", timestamp );
		entry.setTimestamp( timestamp );
		db.update( "book_metadata", contentValues, "_id = " + entry.getId() , null );
		return entry;
	}

	/**
	 * The Date is stored as ViewUtils text, the form readBook parses back, and the same Date is
	 * passed to the entry's ignoreDate.
	 */
	public BookEntry updateLastRead(BookEntry entry, Date date )
	{
		ContentValues contentValues = new ContentValues();
		String lastRead = ViewUtils.formatDate( date );
		contentValues.put( "last_read", lastRead );
		entry.ignoreDate( date );
		db.update( "book_metadata", contentValues, "_id = " + entry.getId() , null );
		return entry;
	}

	/**
	 * Matches by both owner and row id, so another user's row with this id gives null. Only the
	 * first row is used.
	 */
	public BookEntry findByUserAndId(UserAccount owner, long id )
	{
		String where = "";
		where += conditionWithOperator( "user_id", String.valueOf( owner.getId() ), "AND" );
		where += conditionWithOperator( "_id", String.valueOf( id ), null );
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, null );
		ArrayList<BookEntry> entries = readBooks( owner, cursor );
		return entries.size() > 0 ? entries.get( 0 ) : null;
	}

	public BookEntry findByUserAndRef(UserAccount user, String serial )
	{
		// sqlEscapeString quotes the ref and doubles any single quote in it. String.valueOf turns
		// a null ref into the text null, which then only matches that literal ref.
		String where = "";
		where += "book_ref = " + DatabaseUtils.sqlEscapeString( String.valueOf( serial ) ) + " AND ";
		where += conditionWithOperator( "user_id", String.valueOf( user.getId() ), null );
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, null );
		ArrayList<BookEntry> books = readBooks( user, cursor );
		return books.size() > 0 ? books.get( 0 ) : null ;
	}

	/**
	 * Matches the ref under any owner or none and reads with a null user, so the returned entry is
	 * built without an owner. The first matching row wins.
	 */
	public BookEntry findByRef( String serial )
	{
		String where = "book_ref = " + DatabaseUtils.sqlEscapeString( String.valueOf( serial ) );
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, null );
		ArrayList<BookEntry> books = readBooks( null, cursor );
		return books.size() > 0 ? books.get( 0 ) : null ;
	}

	/**
	 * Only rows owned by this user are returned. Unlike findAllSorted, rows with a null user_id
	 * are left out.
	 */
	public BookEntryList findAllForUser(UserAccount user )
	{
		String where = "user_id = '" + user.getId() + "'";
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, null );
		return readBooks( user, cursor );
	}

	/**
	 * Makes the user's stored books match newBooks. Each incoming entry is resolved and kept in
	 * the result, and then every stored row not removed from dbBooks is deleted. Removal relies on
	 * BookEntry.equals between the resolved entry and the stored one. An entry whose resolve
	 * throws is skipped, so its stored row, if any, is deleted too.
	 */
	public BookEntryList reconcileBooks(UserAccount user, BookEntryList newBooks, SortOrder order )
	{
		ArrayList<BookEntry> dbBooks = findAllForUser( user );
		BookEntryList result = new BookEntryList();
		for( BookEntry book : newBooks )
		{
			try
			{
				book = resolveBookRef( user, book );
				dbBooks.remove( book );
				result.add( book );
			}
			catch( DataException e )
			{
				e.printStackTrace();
			}
		}
		// books stored locally but no longer in the given list are removed
		for( BookEntry dbBook : dbBooks )
		{
			deleteBook( dbBook );
		}
		return result;
	}

	/**
	 * Returns this user's books together with those that have no owner, in the order sortClause
	 * gives.
	 */
	public BookEntryList findAllSorted(UserAccount user, SortOrder order )
	{
		String sortOrder = sortClause( order );
		String where = "user_id = '" + user.getId() + "' OR user_id is null ";
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, sortOrder );
		return readBooks( user, cursor );
	}

	public BookEntryList searchBooks(UserAccount user, String query, SortOrder order )
	{
		String sortOrder = sortClause( order );
		// The query is wrapped in % for a contains match and then escaped as one quoted literal,
		// so any % or _ typed by the user still acts as a LIKE wildcard.
		query = "%" + query + "%";
		query = DatabaseUtils.sqlEscapeString( query );
		String where = "(user_id = '" + user.getId() + "' OR user_id is null ) AND ("
				+ "author like " + query + " OR title like " + query
				+ "  OR publisher like " + query + " )";
		Cursor cursor = db.query( "book_metadata", columns, where, null, null, null, sortOrder );
		return readBooks( user, cursor );
	}

	/**
	 * Removes only the book_metadata row; this method leaves file rows and bookmarks alone.
	 */
	public void deleteBook( BookEntry entry )
	{
		db.delete( "book_metadata", "_id = " + entry.getId(), null );
	}

	public BookEntry saveBook( BookEntry entry ) throws DataException
	{
		persistBook( entry );
		return entry;
	}

	/**
	 * Rejects an entry whose isComplete check fails, then inserts the row before any file, so the
	 * entry already has its row id when its files are inserted. Current, pending and active files
	 * are always inserted, and old and trial files only when set. Each slot is replaced by what
	 * insertFile returns.
	 */
	protected BookEntry persistBook( BookEntry entry ) throws DataException
	{
		if( ! entry.isComplete() )
			throw new DataException( "Book " + entry.getTitle() + " " + entry.getStoragePath() + " has not all mandatory files" );
		insertBook( entry );

		BookFile file = entry.getCurrentLicence();
		bookFileDao.openReadable();
		entry.setCurrentLicence( bookFileDao.insertFile( entry, file ) );

		file = entry.getPendingLicence();
		entry.setPendingLicence( bookFileDao.insertFile( entry, file ) );

		file = entry.getActiveLicence();
		entry.setActiveLicence( bookFileDao.insertFile( entry, file ) );

		if( entry.getOldLicence() != null )
		{
			file = entry.getOldLicence();
			entry.setOldLicence( bookFileDao.insertFile( entry, file ) );
		}
		if( entry.getTrialLicence() != null)
		{
			file = entry.getTrialLicence();
			entry.setTrialLicence( bookFileDao.insertFile( entry, file ) );
		}
		bookFileDao.close();
		return entry;
	}
}
