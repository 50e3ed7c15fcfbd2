/*
 * Runs bookmarks through the bookmark DAO, from insert and update to delete and unsynced tracking.
 * It also covers the version rule by which a server copy may overwrite the stored bookmark.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDaoTest {

    @Test
    public void bookmarkSavedListedUpdatedAndDeleted() throws Exception {
        DbFixture db = new DbFixture();
        BookmarkDao dao = db.helper.getBookmarkDao();
        dao.openReadable();
        // insertBookmark returns the stored bookmark, so null would mean the insert failed.
        Bookmark saved = dao.insertBookmark(new Bookmark(db.book, 12, "Capitolo 2"));
        assertNotNull(saved);

        Bookmark found = dao.findBookmarksForBook(db.book).get(0);
        assertEquals(12, found.getPage());
        assertEquals("Capitolo 2", found.getLabel());
        // A new bookmark is listed as unsynced.
        assertEquals(1, dao.listUnsynced(db.book).size());

        found.setLabel("Cap. 2");
        // Marking it synced and updating by id removes it from the unsynced list.
        found.setSynced(true);
        assertTrue(dao.updateBookmarkById(found));
        assertEquals("Cap. 2", dao.findBookmarksForBook(db.book).get(0).getLabel());
        assertTrue(dao.listUnsynced(db.book).isEmpty());

        assertTrue(dao.deleteBookmark(found));
        assertTrue(dao.findBookmarksForBook(db.book).isEmpty());
        dao.close();
    }

    @Test
    public void onlyANewerVersionOverwritesTheStoredBookmark() throws Exception {
        DbFixture db = new DbFixture();
        BookmarkDao dao = db.helper.getBookmarkDao();
        dao.openReadable();
        dao.insertBookmark(new Bookmark(db.book, 5, "old"));

        // The server copy targets the same page 5 as the stored bookmark, with version 3.
        Bookmark remote = new Bookmark(db.book, 5, "from server");
        remote.setVersion(3);
        // Version 3 is newer than the stored one, so the update is applied.
        assertTrue(dao.updateIfNewer(remote));
        remote.setLabel("same version again");
        // The same version 3 again is not newer, so nothing changes and the label stays "from
        // server".
        assertFalse(dao.updateIfNewer(remote));
        assertEquals("from server", dao.findBookmarksForBook(db.book).get(0).getLabel());
        dao.close();
    }
}
