/*
 * Builds a version 3 database by hand from the current table SQL, with the newer columns and
 * tables stripped out. It then opens it through DatabaseHelper so the upgrade runs. Afterwards it
 * checks that the version is 5, that notes moved into the annotation table, that quiz_answer
 * exists and that the new columns were added and filled as expected.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** A version 3 database: no quiz_answer, notes in item_annotation, no current_session_id, no is_old_file. */
    private void createVersion3(Context context) {
        // the application may already have made a current database at start
        context.deleteDatabase("scuolabook.db");
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        context.getDatabasePath("scuolabook.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("scuolabook.db"), null);
        // Removing the column from the current SQL gives the table its version 3 shape.
        old.execSQL(UserDao.CREATE_TABLE_SQL.replace(", current_session_id string", ""));
        old.execSQL(FileMetadataDao.CREATE_TABLE_SQL.replace("is_old_file bool, ", ""));
        old.execSQL(BookDao.createTableSql);
        old.execSQL(NotificationDao.CREATE_TABLE_SQL);
        old.execSQL(ItemImageDao.CREATE_TABLE_SQL);
        old.execSQL(BookmarkDao.createTableSql);
        // Notes are created under the older table name item_annotation.
        old.execSQL(AnnotationDao.CREATE_TABLE_SQL.replaceFirst("create table annotation", "create table item_annotation"));
        old.execSQL("insert into user (username, fullname, pwd, salt) values ('luca', 'Luca', 'x', 'y')");
        // The first file row has an activation key and the second has none; the upgrade is
        // expected to treat them differently.
        old.execSQL("insert into file_metadata (resource_url, path, type, is_updated, book_metadata_id, activation_key) values ('u', 'p', 2, 1, 1, 'KEY')");
        old.execSQL("insert into file_metadata (resource_url, path, type, is_updated, book_metadata_id) values ('u', 'p', 2, 1, 1)");
        // One note, used to check that its text survives the move into the annotation table.
        old.execSQL("insert into item_annotation (page, x, y, text, updated_at, version, action, user_id) values (3, 0.1, 0.2, 'nota', '2020-01-01 10:00:00', '1', '0', 1)");
        // Setting version 3 makes the helper run its upgrade on first open.
        old.setVersion(3);
        old.close();
    }

    @Test
    public void version3DatabaseIsUpgradedKeepingItsData() {
        Context context = RuntimeEnvironment.getApplication();
        createVersion3(context);

        DatabaseHelper helper = new DatabaseHelper(context, new LocalFileStore());
        UserDao users = helper.getLookupDao();
        users.openReadable();
        UserAccount user = users.findUser("luca");
        assertNotNull(user);
        // The added session column exists but is empty for the existing user.
        assertNull(user.getCurrentSessionId());

        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(5, db.getVersion());
        Cursor notes = db.rawQuery("select text from annotation", null);
        assertTrue(notes.moveToFirst());
        assertEquals("nota", notes.getString(0));
        notes.close();
        // Only quiz_answer is found: item_annotation is gone and the new table exists.
        Cursor oldTable = db.rawQuery("select name from sqlite_master where name in ('item_annotation', 'quiz_answer')", null);
        assertEquals(1, oldTable.getCount());
        assertTrue(oldTable.moveToFirst());
        assertEquals("quiz_answer", oldTable.getString(0));
        oldTable.close();
        Cursor files = db.rawQuery("select activation_key, is_old_file from file_metadata order by _id", null);
        files.moveToFirst();
        // The file row with an activation key gets is_old_file set to 1, and the row without one
        // is left null.
        assertEquals(1, files.getInt(1));
        files.moveToNext();
        assertTrue(files.isNull(1));
        files.close();
        users.close();
    }
}
