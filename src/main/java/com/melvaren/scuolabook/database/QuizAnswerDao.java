/*
 * Keeps one row per quiz answer in quiz_answer, whose schema CREATE_TABLE_SQL defines with foreign
 * keys to user and book_metadata. saveAnswer first tries updateAnswer, matching by book, user and
 * question ref, and inserts only when no row changed. Reads go through readAnswers, which pairs
 * each row with the caller's BookEntry, and queries sort by page. Dates are written as text with
 * ViewUtils.formatDate and read back with parseDate, while the flags are read as integers through
 * toBoolean.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores one quiz answer per row, keyed by book_metadata_id, which holds the book entry's
 * row id.
 */
public class QuizAnswerDao extends BaseDao {
    public static final String CREATE_TABLE_SQL;
    static {
        // is_synchronized and is_delivered default to 0, and ref holds the question id that
        // finders and updates match on.
        CREATE_TABLE_SQL = String.format("create table %s (%s integer primary key autoincrement, %s string not null, %s integer, %s string, %s integer not null, %s string not null, %s string not null, %s integer not null default 0, %s integer not null default 0, %s string, %s text, FOREIGN KEY (%s) REFERENCES %s (%s), FOREIGN KEY (%s) REFERENCES %s (%s))", "quiz_answer", "_id", "book_metadata_id", "user_id", "last_committer", "page", "updated_at", "revision", "is_synchronized", "is_delivered", "ref", "ANSWER", "user_id", "user", "_id", "book_metadata_id", "book_metadata", "_id");
    }
    /**
     * readAnswer looks each name up, so the order is free, but every name must exist in the
     * schema.
     */
    private String[] columns = {"_id", "book_metadata_id", "user_id", "last_committer", "page", "updated_at", "revision", "is_synchronized", "is_delivered", "ref", "ANSWER"};

    public QuizAnswerDao(DatabaseAccess db) {
        super(db);
    }

    /**
     * Because every match is read and the first is kept, the query's page order decides which
     * answer wins.
     */
    private QuizAnswer readFirstAnswer(Cursor cursor, BookEntry bookEntry) {
        List<QuizAnswer> answers = readAnswers(cursor, bookEntry);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /**
     * Writes every field except book_metadata_id and user_id, so the row keeps its owner. It
     * returns the same object when at least one row changed and null otherwise, which saveAnswer
     * takes as the signal to insert. If the condition matches several rows, all of them get the
     * same values.
     */
    private QuizAnswer updateWhere(QuizAnswer answer, String condition, String[] parameters) {
        ContentValues values = new ContentValues();
        values.put("last_committer", answer.getLastCommitter());
        values.put("page", Integer.valueOf(answer.getPage()));
        values.put("updated_at", ViewUtils.formatDate(answer.getDate()));
        values.put("revision", Integer.valueOf(answer.getVersion()));
        values.put("ANSWER", answer.getAnswer());
        values.put("is_synchronized", Boolean.valueOf(answer.isSynced()));
        values.put("ref", answer.getQuestion());
        values.put("is_delivered", Boolean.valueOf(answer.isCorrect()));
        return db.update("quiz_answer", values, condition, parameters) > 0 ? answer : null;
    }

    /**
     * No row is filtered out, unlike the change readers in the book database, and the cursor is
     * closed afterwards.
     */
    private List<QuizAnswer> readAnswers(Cursor cursor, BookEntry bookEntry) {
        List<QuizAnswer> answers = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            QuizAnswer answer = readAnswer(cursor, bookEntry);
            answers.add(answer);
        }
        cursor.close();
        return answers;
    }

    /**
     * The book comes from the bookEntry argument, not from the row, and user_id is not read back.
     * last_committer fills the user argument.
     */
    private QuizAnswer readAnswer(Cursor cursor, BookEntry bookEntry) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String question = cursor.getString(cursor.getColumnIndex("ref"));
        int page = cursor.getInt(cursor.getColumnIndex("page"));
        String answer = cursor.getString(cursor.getColumnIndex("ANSWER"));
        int revision = cursor.getInt(cursor.getColumnIndex("revision"));
        Date date = ViewUtils.parseDate(cursor.getString(cursor.getColumnIndex("updated_at")));
        String user = cursor.getString(cursor.getColumnIndex("last_committer"));
        boolean synchronized2 = ViewUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("is_synchronized")));
        boolean isDelivered = ViewUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("is_delivered")));
        return new QuizAnswer(id, bookEntry, question, page, answer, revision, date, user, isDelivered, synchronized2);
    }

    /**
     * Parameters must stay in the same order as the conditions: book id, owner id, question
     * ref. With several matches, the one on the lowest page wins; no match gives null.
     */
    public QuizAnswer findAnswer(BookEntry bookEntry, String questionId) {
        String[] parameters = {String.valueOf(bookEntry.getId()), String.valueOf(bookEntry.getOwner().getId()), questionId};
        String condition = equalsCondition("book_metadata_id", "AND");
        condition = condition.concat(equalsCondition("user_id", "AND"));
        condition = condition.concat(equalsCondition("ref", null));
        Cursor cursor = db.query("quiz_answer", columns, condition, parameters, null, null, "page");
        return readFirstAnswer(cursor, bookEntry);
    }

    /**
     * On success the new row id is set on the same object, which is then returned. insert returns
     * -1 when it fails, for example on a constraint, and that gives null with the object's id left
     * unchanged.
     */
    public QuizAnswer insertAnswer(QuizAnswer quiz) {
        ContentValues values = new ContentValues();
        values.put("book_metadata_id", Long.valueOf(quiz.getBook().getId()));
        values.put("user_id", Long.valueOf(quiz.getUser().getId()));
        values.put("last_committer", quiz.getLastCommitter());
        values.put("page", Integer.valueOf(quiz.getPage()));
        values.put("updated_at", ViewUtils.formatDate(quiz.getDate()));
        values.put("revision", Integer.valueOf(quiz.getVersion()));
        values.put("ANSWER", quiz.getAnswer());
        values.put("is_synchronized", Boolean.valueOf(quiz.isSynced()));
        values.put("ref", quiz.getQuestion());
        values.put("is_delivered", Boolean.valueOf(quiz.isCorrect()));
        long id = db.insert("quiz_answer", null, values);
        if (id == -1L) {
            return null;
        } else {
            quiz.setId(id);
            return quiz;
        }
    }

    public List<QuizAnswer> getUnsyncedAnswers(BookEntry bookEntry) {
        // The parameters pair with the clauses below in this order: book id, "0" for
        // is_synchronized, then owner id. When every answer is synced, the result is an empty
        // list.
        String[] parameters = {String.valueOf(bookEntry.getId()), "0", String.valueOf(bookEntry.getOwner().getId())};
        String condition = equalsCondition("book_metadata_id", "AND");
        condition = condition.concat(equalsCondition("is_synchronized", "AND"));
        condition = condition.concat(equalsCondition("user_id", null));
        Cursor cursor = db.query("quiz_answer", columns, condition, parameters, null, null, "page");
        return readAnswers(cursor, bookEntry);
    }

    public void deleteAnswers(UserAccount user, BookEntry bookEntry) {
        // The ids are written into the condition text rather than bound as parameters, and the
        // user comes from the argument rather than from the book's owner.
        String condition = conditionWithOperator("book_metadata_id", String.valueOf(bookEntry.getId()), "AND");
        condition = condition.concat(conditionWithOperator("user_id", String.valueOf(user.getId()), ""));
        db.delete("quiz_answer", condition, null);
    }

    /**
     * Because the update runs first, saving an answer for a book, user and ref that already has a
     * row overwrites it instead of adding a second row.
     */
    public QuizAnswer saveAnswer(QuizAnswer answer) {
        QuizAnswer updated = updateAnswer(answer);
        return updated == null ? insertAnswer(answer) : updated;
    }

    public QuizAnswer updateAnswer(QuizAnswer answer) {
        // The row is matched by book, owner and question ref, as findAnswer matches it.
        String condition = equalsCondition("book_metadata_id", "AND");
        condition = condition.concat(equalsCondition("user_id", "AND"));
        condition = condition.concat(equalsCondition("ref", null));
        // This order must match the three clauses above: book, user, then ref.
        String[] parameters = {String.valueOf(answer.getBook().getId()), String.valueOf(answer.getUser().getId()), answer.getQuestion()};
        return updateWhere(answer, condition, parameters);
    }
}
