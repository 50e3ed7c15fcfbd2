package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private ServerFixture server;

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The first getHistory answers 417 (device not registered): the session registers the device
     * and the pending request runs again, and its reply is parsed into the user's books.
     */
    @Test
    public void historyReplyBecomesTheLibraryAfterDeviceRegistration() throws Exception {
        AccountSession session = ServerFixture.injector().getInstance(AccountSession.class);
        ServerFixture.Logins logins = ServerFixture.login(session, "anna.bianchi@scuola.example", "Quaderno-2024");
        ItemRepository2 library = ServerFixture.injector().getInstance(ItemRepository2.class);
        Shelf shelf = new Shelf();
        library.addListener(shelf);

        library.clearCache();
        ServerFixture.await("library", () -> shelf.loaded);
        library.setSortOrder(ItemRepository2.SortOrder.TITLE);

        assertTrue(logins.errors.isEmpty());
        assertEquals(2, shelf.items.size());
        BookEntry first = shelf.items.get(0);
        assertEquals("1001", first.getKey());
        assertEquals("Scienze della natura", first.getPath());
        assertEquals("1002", shelf.items.get(1).getKey());
        assertFalse(first.isLicensed());
        assertEquals("1001", library.openBook("1001").getKey());
    }

    @Test
    public void lightLibraryReplyIsStoredAsNotifications() throws Exception {
        AccountSession session = ServerFixture.injector().getInstance(AccountSession.class);
        ServerFixture.login(session, "anna.bianchi@scuola.example", "Quaderno-2024");

        ServerFixture.injector().getInstance(SyncObservable.class).sync();
        ServerFixture.await("notifications", () -> notifications().size() == 3);

        List<String> rows = notifications();
        assertEquals("0 null 1.0.0", rows.get(0));
        assertEquals("1 1001 1", rows.get(1));
        assertEquals("1 1002 2", rows.get(2));
    }

    /** The notification rows as "type ref version", read from a separate read-only handle. */
    private static List<String> notifications() {
        List<String> rows = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("scuolabook.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("notification", new String[] {"type", "ref", "version"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    static class Shelf implements MenuListener {
        boolean loaded;
        BookEntryList items;

        @Override
        public void onCancel() {
            loaded = true;
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onSelect(BookEntryList items) {
            this.items = items;
        }
    }
}
