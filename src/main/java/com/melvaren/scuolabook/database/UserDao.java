/*
 * Stores UserAccount records in the user table and finds them by username or by the login flag.
 * insertUser and updateUser share toContentValues, while setLogged and setOffline each write one
 * flag. readUser maps a row back by position in the columns array. ADD_SESSION_COLUMN_SQL adds
 * current_session_id to a user table that lacks it; SQLite rejects it on a table built by
 * CREATE_TABLE_SQL, since that already has the column.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.melvaren.scuolabook.model.UserAccount;

public class UserDao extends BaseDao {

    public static final String CREATE_TABLE_SQL;
    public static final String ADD_SESSION_COLUMN_SQL;

    static {
        // is_logged and is_offline default to 1 when an insert leaves them out.
        String INT_PK = "create table %s (%s integer primary key autoincrement, %s string not null, %s string not null, %s string not null, %s string, %s string not null, %s integer default 1, %s integer default 1, %s integer, %s string)";
        String ADD_COLUMN = "alter table %s add column %s string";

        CREATE_TABLE_SQL = String.format(INT_PK, "user", "_id", "username", "fullname", "pwd", "session_id", "salt", "is_logged", "is_offline", "brightness_value", "current_session_id");
        ADD_SESSION_COLUMN_SQL = String.format(ADD_COLUMN, "user", "current_session_id");
    }

    /**
     * readUser indexes this array by position, so reordering entries changes which column each
     * field receives.
     */
    private String[] columns = {"_id", "username", "fullname", "pwd", "session_id", "salt", "is_logged", "is_offline", "brightness_value", "current_session_id"};

    public UserDao(DatabaseAccess db) {
        super(db);
    }

    private UserAccount readUser(Cursor u) {

        long id = u.getLong(u.getColumnIndex(columns[0]));
        String name = u.getString(u.getColumnIndex(columns[1]));
        String description = u.getString(u.getColumnIndex(columns[2]));
        String w64 = u.getString(u.getColumnIndex(columns[3]));
        String currSessionId = u.getString(u.getColumnIndex(columns[9]));
        String sessionId = u.getString(u.getColumnIndex(columns[4]));
        String salt = u.getString(u.getColumnIndex(columns[5]));
        // Only a stored 1 counts as true; 0 or any other value is false.
        boolean logged = u.getInt(u.getColumnIndex(columns[6])) == 1 ? true : false;
        int bvalue = u.getInt(u.getColumnIndex(columns[8]));
        boolean offline = u.getInt(u.getColumnIndex(columns[7])) == 1 ? true : false;

        return new UserAccount(id, name, description, w64, currSessionId, salt, logged, offline, bvalue, sessionId);
    }

    /**
     * is_offline is left out here, so updateUser never changes it. session_id is written only when
     * getDefaultTitle is non-empty, so an update with an empty title keeps the stored value.
     */
    private ContentValues toContentValues(UserAccount u) {
        ContentValues values = new ContentValues();

        values.put("username", u.getName());
        values.put("fullname", u.getDescription());
        values.put("pwd", u.getEncodedKey());
        values.put("current_session_id", u.getCurrentSessionId());
        values.put("salt", u.getKey());
        values.put("is_logged", u.isLoggedIn());

        if(!TextUtils.isEmpty(u.getDefaultTitle())) {
            values.put("session_id", u.getDefaultTitle());
        }

        return values;
    }

    public UserAccount insertUser(UserAccount u) {
        ContentValues values = toContentValues(u);
        values.put("is_offline", u.isOffline());

        // If the insert fails, the id becomes -1, the value insert returns on error.
        u.setId(db.insert("user", null, values));

        return u;
    }

    /**
     * The object's flag is set whether or not any row matched the name.
     */
    public UserAccount setLogged(UserAccount u, boolean logged) {

        ContentValues values = new ContentValues();
        values.put("is_logged", logged);

        db.update("user", values, "username = ?", new String[] {String.valueOf(u.getName())});

        u.setLoggedIn(logged);
        return u;
    }

    /**
     * Only the first matching row is read; no match gives null.
     */
    public UserAccount findUser(String username) {
        UserAccount u = null;
        Cursor cursor = db.query("user", columns, "username = ?", new String[] {String.valueOf(username)}, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) u = readUser(cursor);

        // Make sure to close the cursor
        cursor.close();
        return u;
    }

    public UserAccount updateUser(UserAccount u) {

        ContentValues values = toContentValues(u);
        // Rows are matched by the current name, so null means that no user with that name was
        // stored.
        int affectedRows = db.update("user", values, "username = ?", new String[] {String.valueOf(u.getName())});
        return affectedRows == 0 ? null : u;
    }

    public UserAccount setOffline(UserAccount u, boolean offline) {

        // The object changes before the write, even if no row matches.
        u.setOffline(offline);

        ContentValues values = new ContentValues();
        values.put("is_offline", u.isOffline());

        db.update("user", values, "username = ?", new String[] {String.valueOf(u.getName())});

        return u;
    }

    public UserAccount getLoggedUser() {

        UserAccount u = null;
        // With several logged-in rows, whichever row the query returns first wins, since no order
        // is given.
        Cursor cursor = db.query("user", columns, "is_logged = 1", null, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) u = readUser(cursor);

        cursor.close();
        return u;
    }
}
