/*
 * Stores, finds, groups and deletes user notes pinned to book pages in an SQLite table. Rows
 * become ScoreEntry objects through readAnnotation, and notes become column values through
 * updateWhere and insertAnnotation. Where clauses are built as text from the BaseDao helpers: each
 * fragment ends with its joining operator, and the next fragment is concatenated onto it. Each row
 * read also looks up its book through the book DAO, which is opened and closed around that one
 * call. The caller must open the inherited db before any query method, since only updateWhere
 * checks it for null.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DirectionMap;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.model.SectionMap;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AnnotationDao extends BaseDao {
	/**
	 * Columns x and y hold the note's position in percent (see updateWhere and readAnnotation). A
	 * row with a null book_metadata_id belongs to no book.
	 */
	public static final String CREATE_TABLE_SQL = String.format(
		"create table %s (%s integer primary key autoincrement, %s string, %s string, %s integer not null, %s integer, %s double not null, %s double not null, %s text, %s string not null, %s string not null, %s integer not null default 0, %s string not null, %s integer, FOREIGN KEY (%s) REFERENCES %s (%s), FOREIGN KEY (%s) REFERENCES %s (%s))",
		"annotation",
		"_id",
		"book_metadata_id",
		"last_committer",
		"page",
		"annotation_id",
		"x",
		"y",
		"text",
		"updated_at",
		"version",
		"synchronized",
		"action",
		"user_id",
		"user_id", "user", BaseColumns._ID,
		"book_metadata_id", "book_metadata", BaseColumns._ID
	);
	/**
	 * Book DAO from the same helper; readAnnotation and groupByBook open and close it around each
	 * use.
	 */
	private BookDao bookMetadataDao;
	/**
	 * Columns returned by every query. readAnnotation fetches each one by name, so any column it
	 * reads must be listed here. user_id is left out because the caller's UserAccount is attached
	 * instead.
	 */
	private String[] columns = new String[]{
		"_id",
		"last_committer",
		"page",
		"annotation_id",
		"x",
		"y",
		"text",
		"updated_at",
		"version",
		"synchronized",
		"action",
		"book_metadata_id"
	};

	public AnnotationDao(DatabaseAccess helper, FileStore fs) {
		super(helper);
		bookMetadataDao = helper.getBookDao();
	}

	/**
	 * Writes every editable column of the note, but not user_id or book_metadata_id, to all rows
	 * matching the where clause. Returns the same object when at least one row changed, and null
	 * when none matched or no database is open; saveSynced relies on that null to fall back to
	 * matching or inserting.
	 */
	private ScoreEntry updateWhere(ScoreEntry annotation, String where, String[] whereArgs) {
		ContentValues values = new ContentValues();

		values.put("action", annotation.getAction().ordinal());
		values.put("page", annotation.getPage());
		values.put("x", annotation.getX());
		values.put("y", annotation.getY());
		values.put("text", annotation.getLabel());
		values.put("last_committer", annotation.getLastCommitter());
		values.put("synchronized", annotation.isSynced());
		values.put("updated_at", ViewUtils.formatDate(annotation.getDate()));
		values.put("version", annotation.getVersion());
		values.put("annotation_id", annotation.getAnnotationId());
		if (db == null || db.update("annotation", values, where, whereArgs) <= 0) return null;
		return annotation;
	}

	/**
	 * Turns every row into a note and then closes the cursor, so the cursor cannot be used
	 * afterwards; an empty cursor gives an empty list.
	 */
	private EntryList readList(Cursor cursor, UserAccount user) {
		EntryList list = new EntryList();
		for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {
			list.add(readAnnotation(cursor, user));
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns one user's notes whose text contains the search string, excluding DELETE actions,
	 * newest first; a null book selects notes with no book. The search is escaped as an SQL string
	 * literal, so quotes in it are harmless, but % and _ still act as LIKE wildcards. Example for
	 * user 3, book 9, search ab: user_id = 3 AND action <> (DELETE ordinal) AND book_metadata_id =
	 * 9 AND text like '%ab%'.
	 */
	private EntryList searchInBook(UserAccount user, BookEntry book, String search) {
		ScoreEntry annotation;
		EntryList list = new EntryList();
		String where = "".concat(conditionWithOperator("user_id", user.getId() + "", "AND"));
		where = where.concat(conditionWithOperator("action", "<> " + Annotation.Action.DELETE.ordinal(), "AND"));
		where = where.concat(book != null ? conditionWithOperator("book_metadata_id", book.getId() + "", "AND") : "book_metadata_id is null AND ");
		where = where.concat(String.format(Locale.ENGLISH, " %s like %s ", "text", DatabaseUtils.sqlEscapeString("%" + search + "%")));
		Cursor cursor = this.db.query("annotation", this.columns, where, null, null, null, "updated_at DESC");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			annotation = readAnnotation(cursor, user);
			list.add(annotation);
		}
		cursor.close();
		return list;
	}

	/**
	 * Applies the same user, action and text filter as searchInBook across all books.
	 * dateCondition is appended after the trailing AND, so it must be a complete, non-empty
	 * condition.
	 */
	private EntryList searchAllBooks(UserAccount user, String dateCondition, String search) {
		ScoreEntry annotation;
		EntryList list = new EntryList();
		String where = "".concat(conditionWithOperator("user_id", user.getId() + "", "AND"))
			.concat(conditionWithOperator("action", "<> " + Annotation.Action.DELETE.ordinal(), "AND"));
		where = where.concat(String.format(Locale.ENGLISH, " %s like %s AND ", "text", DatabaseUtils.sqlEscapeString("%" + search + "%")));
		where = where.concat(dateCondition);
		Cursor cursor = this.db.query("annotation", this.columns, where, null, null, null, "updated_at DESC");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			annotation = readAnnotation(cursor, user);
			list.add(annotation);
		}
		cursor.close();
		return list;
	}

	/**
	 * Matches page, book (or no book when book is null) and user; operator is appended after the
	 * user clause to join whatever the caller concatenates next.
	 */
	private String pageCondition(int page, BookEntry book, UserAccount user, String operator) {
		String where = "".concat(conditionWithOperator("page", String.valueOf(page), "AND"));
		if (book != null) {
			where = where.concat(conditionWithOperator("book_metadata_id", book.getId() + "", "AND"));
		} else {
			where = where.concat("book_metadata_id is null AND ");
		}

		return where.concat(conditionWithOperator("user_id", user.getId() + "", operator)).concat(conditionWithOperator("user_id", user.getId() + "", operator));
	}

	/**
	 * Builds a range of plus or minus 0.01 around a stored percentage, so small float differences
	 * between write and read still match. Bounds are printed with two decimals: 50.0 gives (x
	 * BETWEEN 49.99 AND 50.01).
	 */
	private String coordinateCondition(String column, float value) {
		double minus = value - 0.01;
		double plus = value + 0.01;
		return String.format(Locale.ENGLISH, "(%s BETWEEN %.2f AND %.2f)", column, minus, plus);
	}

	/**
	 * Builds a whole-day range compared as text, from the first date at 00:00 to the second date
	 * at 23:59, both formatted as yyyy-MM-dd. Passing today twice selects today 00:00 to today
	 * 23:59.
	 */
	private String dateRangeCondition(Date endDate, Date startDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return String.format(Locale.ENGLISH, "%s BETWEEN '%s 00:00' AND '%s 23:59'", "updated_at", dateFormat.format(endDate), dateFormat.format(startDate));
	}

	/**
	 * Returns the current time shifted by the given number of days; negative values go back, so -7
	 * gives this time a week ago.
	 */
	private Date daysAgo(int days) {
		Calendar gc = Calendar.getInstance();
		gc.add(Calendar.DAY_OF_YEAR, days);
		return gc.getTime();
	}

	/**
	 * Collects notes last updated before 00:00 thirty days ago and files them under OTHER, but
	 * only when some match.
	 */
	private void putOlder(UserAccount user, String search, DirectionMap list) {
		Date startDate = daysAgo(-30);
		String condition = conditionWithOperator("updated_at", "< '" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(startDate) + " 00:00' ", null);
		EntryList bucket = searchAllBooks(user, condition, search);
		if (!bucket.isEmpty()) {
			list.put(EntryList.AgeBucket.OTHER, bucket);
		}
	}

	/**
	 * Builds one note from the cursor's current row and leaves the cursor where it is. The book is
	 * fetched by id for the given user, which costs one book lookup per row.
	 */
	private ScoreEntry readAnnotation(Cursor cursor, UserAccount user) {
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		long annotationId = cursor.getLong(cursor.getColumnIndex("annotation_id"));
		int page = cursor.getInt(cursor.getColumnIndex("page"));
		float x = cursor.getFloat(cursor.getColumnIndex("x"));
		float y = cursor.getFloat(cursor.getColumnIndex("y"));
		String label = cursor.getString(cursor.getColumnIndex("text"));
		String lastCommitter = cursor.getString(cursor.getColumnIndex("last_committer"));
		Date updatedAt = ViewUtils.parseDate(cursor.getString(cursor.getColumnIndex("updated_at")));
		int version = cursor.getInt(cursor.getColumnIndex("version"));
		boolean synced = ViewUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("synchronized")));
		Annotation.Action actionValue = Annotation.Action.fromIndex(cursor.getInt(cursor.getColumnIndex("action")));
		long bookId = cursor.getLong(cursor.getColumnIndex("book_metadata_id"));

		// The book DAO keeps its own database handle, so it is opened just for this lookup and
		// closed right after.
		this.bookMetadataDao.openWritable();
		BookEntry book = this.bookMetadataDao.findByUserAndId(user, bookId);
		this.bookMetadataDao.close();

		return new BookItemFactory().newScoreEntry(
			id,
			book,
			user,
			annotationId,
			page,
			label,
			x,
			y,
			version,
			updatedAt,
			lastCommitter,
			synced,
			actionValue
		);
	}

	/**
	 * Builds user_id and book_metadata_id equality joined by AND; operator ends the string for any
	 * clause that follows.
	 */
	private String userAndBookCondition(UserAccount user, BookEntry book, String operator) {
		String where = "".concat(conditionWithOperator("user_id", user.getId() + "", "AND"));
		where = where.concat(conditionWithOperator("book_metadata_id", book.getId() + "", operator));
		return where;
	}

	/**
	 * Covers 30 days ago 00:00 to 8 days ago 23:59, so it does not overlap putThisWeek's range;
	 * stored under THIS_MONTH only when non-empty.
	 */
	private void putThisMonth(UserAccount user, String search, DirectionMap list) {
		Date startDate = daysAgo(-30);
		Date endDate = daysAgo(-8);
		String condition = dateRangeCondition(startDate, endDate);
		EntryList bucket = searchAllBooks(user, condition, search);
		if (!bucket.isEmpty()) {
			list.put(EntryList.AgeBucket.THIS_MONTH, bucket);
		}
	}

	/**
	 * Covers 7 days ago 00:00 to yesterday 23:59, leaving today to putToday.
	 */
	private void putThisWeek(UserAccount user, String search, DirectionMap list) {
		Date startDate = daysAgo(-7);
		Date endDate = daysAgo(-1);
		String condition = dateRangeCondition(startDate, endDate);
		EntryList bucket = searchAllBooks(user, condition, search);
		if (!bucket.isEmpty()) {
			list.put(EntryList.AgeBucket.THIS_WEEK, bucket);
		}
	}

	/**
	 * Both bounds are the current date, which covers today 00:00 to 23:59.
	 */
	private void putToday(UserAccount user, String search, DirectionMap list) {
		Date startDate = new Date();
		Date endDate = startDate;
		String condition = dateRangeCondition(startDate, endDate);
		EntryList bucket = searchAllBooks(user, condition, search);
		if (!bucket.isEmpty()) {
			list.put(EntryList.AgeBucket.TODAY, bucket);
		}
	}

	/**
	 * Inserts a new row and sets the generated row id on the note; SQLiteDatabase.insert returns
	 * -1 on failure, and that gives null. book_metadata_id is written only when the note has a
	 * parent book, otherwise it stays null so the book_metadata_id is null queries find the note.
	 */
	private ScoreEntry insertAnnotation(ScoreEntry annotation) {
		ContentValues values = new ContentValues();
		if (annotation.hasParent()) {
			values.put("book_metadata_id", annotation.getBook().getId());
		}
		values.put("page", annotation.getPage());
		values.put("x", annotation.getX());
		values.put("y", annotation.getY());
		values.put("last_committer", annotation.getLastCommitter());
		values.put("annotation_id", annotation.getAnnotationId());
		values.put("text", annotation.getLabel());
		values.put("updated_at", ViewUtils.formatDate(annotation.getDate()));
		values.put("version", annotation.getVersion());
		values.put("user_id", annotation.getUser().getId());
		values.put("action", annotation.getAction().ordinal());
		values.put("synchronized", annotation.isSynced());
		long id = this.db.insert("annotation", null, values);
		if (id == -1) return null;
		annotation.setId(id);
		return annotation;
	}

	/**
	 * Looks up by local row id without filtering by user; the given user is only attached to the
	 * result. Returns null when no row has that id.
	 */
	public ScoreEntry findById(long id, UserAccount user) {
		String where = conditionWithOperator(BaseColumns._ID, String.valueOf(id), null);
		EntryList list = readList(db.query("annotation", this.columns, where, null, null, null, null), user);

		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Finds a stored note with the same page, book and user, exactly the same text, and
	 * coordinates within 0.01, and takes the first row. This lets a note without a known row id be
	 * recognised; returns null when nothing matches.
	 */
	public ScoreEntry findMatching(ScoreEntry item, BookEntry book, UserAccount user) {
		String where = "".concat(pageCondition(item.getPage(), book, user, "AND"));
		where = where.concat(conditionWithOperator("text", DatabaseUtils.sqlEscapeString(item.getLabel()), "AND"));
		where = where.concat(coordinateCondition("y", item.getY()) + " AND");
		where = where.concat(coordinateCondition("x", item.getX()));
		Cursor cursor = this.db.query("annotation", this.columns, where, null, null, null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		ScoreEntry annotation = readAnnotation(cursor, user);
		cursor.close();
		return annotation;
	}

	/**
	 * Returns the notes on one page of a book, excluding DELETE actions; the user filter is added
	 * only when the book has an owner. Each result gets the passed book set on it, replacing the
	 * one looked up while reading.
	 */
	public EntryList findByPage(long page, BookEntry book) {
		String where = "".concat(conditionWithOperator("page", String.valueOf(page), "AND"));
		where = where.concat(conditionWithOperator("book_metadata_id", book.getId() + "", "AND"));
		where = where.concat(conditionWithOperator("action", "<> " + Annotation.Action.DELETE.ordinal(), null));
		if (book.getOwner() != null) {
			where += " AND ";
			where = where.concat(conditionWithOperator("user_id", book.getOwner().getId() + "", ""));
		}
		EntryList list = readList(db.query("annotation", this.columns, where, null, null, null, null), book.getOwner());

		for (ScoreEntry item : list) {
			item.setBook(book);
		}
		return list;
	}

	/**
	 * Returns rows of the book and its owner whose synchronized flag is 0, including DELETE
	 * actions; the book must have an owner.
	 */
	public EntryList findUnsynchronized(BookEntry book) {
		String where = "".concat(conditionWithOperator("book_metadata_id", book.getId() + "", "AND"));
		where = where.concat(conditionWithOperator("user_id", book.getOwner().getId() + "", "AND"));
		where = where.concat(conditionWithOperator("synchronized", "0", null));
		return readList(db.query("annotation", this.columns, where, null, null, null, null), book.getOwner());
	}

	/**
	 * Maps each of the user's books, in title order, to its matching notes and skips books with
	 * none; notes without a book go last under the null key.
	 */
	public SectionMap groupByBook(UserAccount u, String search) {
		SectionMap list = new SectionMap();
		this.bookMetadataDao.openWritable();
		ArrayList<BookEntry> books = this.bookMetadataDao.findAllSorted(u, BookLibrary.SortOrder.TITLE);
		this.bookMetadataDao.close();
		for (BookEntry book : books) {
			EntryList bookList = searchInBook(u, book, search);
			if (!bookList.isEmpty()) {
				list.put(book, bookList);
			}
		}
		EntryList noBookList = searchInBook(u, null, search);
		if (!noBookList.isEmpty()) {
			list.put(null, noBookList);
		}
		return list;
	}

	/**
	 * Limits deleteMissing to one book; the condition ends in AND so deleteMissing can append the
	 * user clause.
	 */
	public void deleteMissingForBook(EntryList localItems, BookEntry book) {
		deleteMissing(localItems, conditionWithOperator("book_metadata_id", book.getId() + "", "AND"), book.getOwner());
	}

	/**
	 * Deletes the user's stored rows inside where whose version is not 0 and whose annotation_id
	 * matches no local item; where must end with a joining operator. Example: local annotation ids
	 * 5 and 7 against stored rows 5 and 6 delete only row 6. Each local item cancels at most one
	 * stored match, and rows with version 0 are kept.
	 */
	public void deleteMissing(EntryList localItems, String where, UserAccount user) {
		where = where.concat(conditionWithOperator("user_id", user.getId() + "", "AND"));
		where = where.concat(conditionWithOperator("version", " <> " + 0, null));

		Cursor cursor = this.db.query("annotation", this.columns, where, null, null, null, null);
		ArrayList<ScoreEntry> deleteItems = readList(cursor, user);

		for (ScoreEntry localItem : localItems) {
			for (ScoreEntry remoteItem : deleteItems) {
				if (localItem.getAnnotationId() == remoteItem.getAnnotationId()) {
					// Breaking right after the removal stops the for-each from going on over the
					// changed list.
					deleteItems.remove(remoteItem);
					break;
				}
			}
		}
		for (ScoreEntry remoteItem : deleteItems) {
			deleteAnnotation(remoteItem);
		}
	}

	/**
	 * Deletes by local row id only.
	 */
	public boolean deleteAnnotation(ScoreEntry existing) {
		String where = conditionWithOperator(BaseColumns._ID, existing.getId()+"", null);
		return db.delete("annotation", where, null) != -1;
	}

	/**
	 * Removes every note of the user in the given book; the empty operator leaves only spaces
	 * after the last clause.
	 */
	public boolean deleteAllForBook(UserAccount user, BookEntry book) {
		String where = userAndBookCondition(user, book, "");
		return db.delete("annotation", where, null) != -1;
	}

	/**
	 * Picks the write from the note's identity. With no annotation id, a row id of 0 means insert
	 * and any other row id means update that row. Any annotation id goes to upsertByAnnotationId.
	 */
	public ScoreEntry save(ScoreEntry item) {
		if (item.getAnnotationId() == 0) {
			if (item.getId() == 0) {
				return insertAnnotation(item);
			} else {
				return this.updateById(item);
			}

		} else {
			return this.upsertByAnnotationId(item);
		}
	}

	/**
	 * Tries three writes in order: update by annotation_id, then update the note found by
	 * findMatching through its row id, then insert. The first step that writes returns the note,
	 * so a stored note with the same content is reused rather than added again.
	 */
	public ScoreEntry saveSynced(ScoreEntry item, BookEntry book, UserAccount user) {
		String where = conditionWithOperator("annotation_id", String.valueOf(item.getAnnotationId()), null);
		ScoreEntry updated = updateWhere(item, where, null);
		if (updated != null) {
			return updated;
		}

		updated = updateMatching(item, book, user);
		if (updated != null) {
			return updated;
		} else {
			return insertAnnotation(item);
		}
	}

	/**
	 * Fills the buckets in the order today, this week, this month, older; empty ranges are left
	 * out of the map.
	 */
	public DirectionMap groupByDate(UserAccount user, String search) {
		DirectionMap list = new DirectionMap();

		putToday(user, search, list);
		putThisWeek(user, search, list);
		putThisMonth(user, search, list);
		putOlder(user, search, list);

		return list;
	}

	/**
	 * Updates by local row id; returns null when no row has it.
	 */
	public ScoreEntry updateById(ScoreEntry item) {
		String where = conditionWithOperator(BaseColumns._ID, String.valueOf(item.getId()), null);
		return updateWhere(item, where, null);
	}

	/**
	 * Copies sync state, annotation id, action, date, version and committer onto the matched
	 * stored note, keeps the stored note's own text and position, and then saves it by row id.
	 */
	public ScoreEntry updateMatching(ScoreEntry item, BookEntry book, UserAccount user) {
		ScoreEntry existing = findMatching(item, book, user);
		if (existing != null) {
			existing.setSynced(item.isSynced());
			existing.setAnnotationId(item.getAnnotationId());
			existing.setAction(item.getAction());
			existing.setDate(item.getDate());
			existing.setVersion(item.getVersion());
			existing.setLastCommitter(item.getLastCommitter());
			return this.updateById(existing);
		}
		return null;
	}

	/**
	 * Inserts when no row has the annotation id. If the note is synced, its version equals the
	 * first stored row's version and its action is not ADD, it returns without writing; otherwise
	 * every row with that annotation id is overwritten. The lookup does not filter by user.
	 */
	public ScoreEntry upsertByAnnotationId(ScoreEntry item) {
		String where = conditionWithOperator("annotation_id", String.valueOf(item.getAnnotationId()), null);
		ArrayList<ScoreEntry> list = readList(db.query("annotation", this.columns, where, null, null, null, null), item.getUser());
		if (list.isEmpty()) {
			return insertAnnotation(item);
		}

		if (item.isSynced() && list.get(0).getVersion() == item.getVersion()) {
			if (item.getAction() != Annotation.Action.ADD) {
				return item;
			}
		}
		// The update result is not checked; item is returned either way.
		this.updateWhere(item, where, null);
		return item;
	}

}
