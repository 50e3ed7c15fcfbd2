/*
 * Exercises the book DAO against the book that DbFixture stores. It covers reading the book back
 * with its files, updating progress and version counters, deleting, and reconciling the local list
 * with a remote one. It also covers the rule that a book without its mandatory files is rejected.
 * Each test opens the DAO, works on one fresh fixture and closes the DAO.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.exception.DataException;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.BookFile.FileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookDaoTest {

    @Test
    public void bookAndItsFilesRoundTrip() throws Exception {
        DbFixture db = new DbFixture();
        BookDao dao = db.helper.getBookDao();
        dao.openWritable();
        // The book is looked up by owner and ref, and its file rows are loaded with it.
        BookEntry found = dao.findByUserAndRef(db.user, "ref1");
        dao.close();

        assertEquals(db.book.getId(), found.getId());
        assertEquals("Storia", found.getTitle());
        assertEquals("Autore", found.getAuthor());
        assertEquals("Editore", found.getPublisher());
        assertEquals(120, found.getNumberOfPages());
        assertEquals("pdf", found.getFileFormat());
        assertEquals("ref1.pdf", found.getCurrentLicence().getFileName());
        assertEquals(found.getStoragePath(), found.getCurrentLicence().getFolder());
        // The url read back equals the md5 string the fixture stored for the PDF.
        assertEquals("md5pdf", found.getCurrentLicence().getUrl());
        // The pending licence holds the low-res cover, and the active licence holds the high-res
        // one.
        assertEquals("cover.png", found.getPendingLicence().getFileName());
        assertEquals("cover700.png", found.getActiveLicence().getFileName());
        assertNull(found.getOldLicence());
    }

    @Test
    public void progressAndVersionsAreUpdatedAndBookDeleted() throws Exception {
        DbFixture db = new DbFixture();
        BookDao dao = db.helper.getBookDao();
        dao.openReadable();
        dao.updateLastReadPage(db.book, 42);
        // The five counters are, in order: spine, assets, items, instruments and blocks, as the
        // assertions below show.
        dao.updateVersions(db.book, 5, 6, 7, 8, 9);
        BookEntry found = dao.findByUserAndRef(db.user, "ref1");
        assertEquals(42, found.getLastReadPage());
        assertEquals(5, found.getSpineVersion());
        assertEquals(6, found.getAssetsVersion());
        assertEquals(7, found.getItemsVersion());
        assertEquals(8, found.getInstrumentsVersion());
        assertEquals(9, found.getBlocksVersion());

        dao.deleteBook(found);
        // After deleteBook, lookup by ref returns null instead of throwing.
        assertNull(dao.findByUserAndRef(db.user, "ref1"));
        dao.close();
    }

    @Test
    public void reconcileKeepsListedBooksAndDropsTheOthers() throws Exception {
        DbFixture db = new DbFixture();
        BookDao dao = db.helper.getBookDao();
        dao.openReadable();
        BookEntryList remote = new BookEntryList();
        remote.add(DbFixture.newBook(db.user, "ref2", "Geografia", 1));
        // The remote list holds only ref2, so ref1 is removed, ref2 is saved, and the result has
        // one entry.
        BookEntryList result = dao.reconcileBooks(db.user, remote, BookLibrary.SortOrder.TITLE);
        assertEquals(1, result.size());
        assertNull(dao.findByUserAndRef(db.user, "ref1"));
        assertEquals("Geografia", dao.findByUserAndRef(db.user, "ref2").getTitle());
        // Search finds "Geografia" by its prefix, and finds no "Storia" because that book was just
        // dropped.
        assertEquals(1, dao.searchBooks(db.user, "Geog", BookLibrary.SortOrder.TITLE).size());
        assertEquals(0, dao.searchBooks(db.user, "Storia", BookLibrary.SortOrder.AUTHOR).size());
        dao.close();
    }

    @Test
    public void incomingFileReplacesTheStoredOneOnlyWhenItsVersionIsHigher() throws Exception {
        DbFixture db = new DbFixture();
        BookDao dao = db.helper.getBookDao();
        dao.openReadable();
        BookEntry stored = dao.findByUserAndRef(db.user, "ref1");
        // a changed serial makes reconcile merge the two entries
        BookEntry incoming = DbFixture.newBook(db.user, "ref1", "Storia 2", 2);
        incoming.setRank(5); // low-res cover version 5 against the stored 0: the incoming file is kept
        BookEntryList list = new BookEntryList();
        list.add(incoming);
        // Merging keeps the stored row id while taking the incoming title.
        BookEntry merged = dao.reconcileBooks(db.user, list, BookLibrary.SortOrder.TITLE).get(0);
        assertEquals(stored.getId(), merged.getId());
        // The cover row is reused, but since the incoming version is higher it is no longer
        // enabled.
        assertEquals(stored.getPendingLicence().getId(), merged.getPendingLicence().getId());
        assertFalse(merged.getPendingLicence().isEnabled());
        // equal versions: the stored file is kept as it is
        assertEquals(stored.getCurrentLicence().getId(), merged.getCurrentLicence().getId());
        assertTrue(merged.getCurrentLicence().isEnabled());
        assertEquals("Storia 2", dao.findByUserAndRef(db.user, "ref1").getTitle());

        // a plus file of a higher version, where the stored entry has none, is added to its files
        incoming = new BookEntry(db.user, BookEntry.BookSource.SB, "ref1", "Storia 3", "Autore", "Editore",
                120, 2.5f, 3, 3, 1, 1, 1, 1, 1, 1, 0, "pdf", "drm");
        incoming.setOldLicence(new AttachmentFactory(db.store).newAttachment(0, FileType.PLUS, stored.getStoragePath(),
                "plus.zip", "http://host/plus.zip", 10, "md5plus"));
        list.set(0, incoming);
        // A non-zero id shows the plus file was inserted as a new row during reconcile.
        assertNotEquals(0, dao.reconcileBooks(db.user, list, BookLibrary.SortOrder.TITLE).get(0).getOldLicence().getId());
        assertEquals("plus.zip", dao.findByUserAndRef(db.user, "ref1").getOldLicence().getFileName());
        dao.close();
    }

    /**
     * Saving must fail with DataException.
     */
    @Test(expected = DataException.class)
    public void bookWithoutItsMandatoryFilesIsNotSaved() throws Exception {
        DbFixture db = new DbFixture();
        BookEntry incomplete = DbFixture.newBook(db.user, "ref3", "Latino", 1);
        // Removing the high-res cover leaves the book without a file that saveBook requires.
        incomplete.setActiveLicence(null);
        BookDao dao = db.helper.getBookDao();
        dao.openReadable();
        try {
            dao.saveBook(incomplete);
        } finally {
            dao.close();
        }
    }
}
