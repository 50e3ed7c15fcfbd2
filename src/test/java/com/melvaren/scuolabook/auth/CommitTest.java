package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommitTest {

    private ServerFixture server;
    private AccountSession session;
    private BookEntry book;
    /**
     * One listener shared by both tests; each test registers it with the repository or sync it
     * exercises.
     */
    private final Results results = new Results();

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
        session = ServerFixture.injector().getInstance(AccountSession.class);
        ServerFixture.login(session, ServerFixture.USER, ServerFixture.PASSWORD);
        BookLibrary library = ServerFixture.injector().getInstance(BookLibrary.class);
        // A one-element array, so the anonymous listener can set the flag the await below polls.
        final boolean[] loaded = {false};
        library.addListener(new MenuListener() {
            // onCancel is taken as the sign that the library sync has finished.
            public void onCancel() { loaded[0] = true; }
            public void onDismiss() { }
            public void onMessage(String message) { }
            public void onSelect(BookEntryList items) { }
        });
        library.syncLibrary();
        // Waiting here makes openBook run only after the sync has delivered.
        ServerFixture.await("library", () -> loaded[0]);
        book = library.openBook("1001");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void singleBookmarkCommitIsMergedBack() throws Exception {
        session.setOfflineMode(true);
        ItemRepository bookmarks = ServerFixture.injector().getInstance(ItemRepository.class);
        bookmarks.addListener(results);

        assertNotNull(bookmarks.insert(new Bookmark(book, 5, "Capitolo 1")));
        // onResult sets bookId once the commit's reply has been handled.
        ServerFixture.await("commit reply", () -> results.bookId != null);

        assertEquals("1001", results.bookId);
        List<Bookmark> stored = bookmarks.findItems(book);
        assertEquals(1, stored.size());
        assertEquals("Capitolo 1", stored.get(0).getLabel());
        assertTrue(stored.get(0).isSynced());
        // A version above zero is taken as the mark of a reply merged in.
        assertTrue(stored.get(0).getVersion() > 0);
    }

    @Test
    public void deltaSyncSendsUnsyncedNotesAndMergesTheReply() throws Exception {
        AnnotationSync notes = ServerFixture.injector().getInstance(AnnotationSync.class);
        ScoreEntry note = new BookItemFactory().newScoreEntry(book, 12, 0.4f, 0.6f);
        note.setLabel("verifica martedì");
        assertNotNull(notes.saveAnnotation(note));
        // Saved locally, the note is not yet synced.
        assertFalse(notes.findAnnotations(12, book).get(0).isSynced());

        session.setOfflineMode(true);
        CloudSync sync = ServerFixture.injector().getInstance(CloudSync.class);
        sync.addListener(results);
        sync.syncBook(book);
        ServerFixture.await("sync reply", () -> results.bookId != null);

        assertEquals("1001", results.bookId);
        EntryList onPage = notes.findAnnotations(12, book);
        assertEquals(1, onPage.size());
        assertEquals("verifica martedì", onPage.get(0).getLabel());
        assertTrue(onPage.get(0).isSynced());
        assertTrue(onPage.get(0).getVersion() > 0);
    }

    /**
     * Only onResult records anything; the other callbacks are left empty.
     */
    static class Results implements LoginListener {
        String bookId;
        String timestamp;

        @Override
        public void onQueryChanged(String query) {
        }

        @Override
        public void onResult(String bookId, String timestamp) {
            this.bookId = bookId;
            this.timestamp = timestamp;
        }

        @Override
        public void onCancel() {
        }
    }
}
