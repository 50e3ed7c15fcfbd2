package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
