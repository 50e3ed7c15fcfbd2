/*
 * Gives the database tests one user and one book, stored through the real DAOs. newBook also
 * builds extra unsaved books with the three files saveBook expects.
 */
package com.melvaren.scuolabook.database;

import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile.FileType;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.robolectric.RuntimeEnvironment;

/** Opens the app's database and stores one user with one book, through the DAOs. */
class DbFixture {
    final LocalFileStore store = new LocalFileStore();
    /**
     * Each fixture opens the app database through a new helper that shares this store.
     */
    final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), store);
    final UserAccount user;
    final BookEntry book;

    /**
     * The user is inserted first so the book can belong to a user with a row id; the DAOs are
     * opened and closed around each step.
     */
    DbFixture() throws Exception {
        UserDao users = helper.getLookupDao();
        users.openReadable();
        // The returned user, not the one passed in, carries the stored id.
        user = users.insertUser(new UserAccount("mario", "Mario Rossi", "secret", "", "S1"));
        users.close();
        book = newBook(user, "ref1", "Storia", 1);
        BookDao books = helper.getBookDao();
        books.openReadable();
        books.saveBook(book);
        books.close();
    }

    /**
     * The serial sets the book's version, so reconcile tests can make an incoming copy differ from
     * the stored one.
     */
    static BookEntry newBook(UserAccount owner, String ref, String title, int serial) {
        BookEntry book = new BookEntry(owner, BookEntry.BookSource.SB, ref, title, "Autore", "Editore",
                120, 2.5f, serial, 3, 0, 1, 1, 1, 1, 1, 0, "pdf", "drm");
        AttachmentFactory files = new AttachmentFactory(new LocalFileStore());
        String dir = book.getStoragePath();
        // The PDF goes into the book's storage path, with "md5pdf" as its md5.
        book.setCurrentLicence(files.newAttachment(0, FileType.PDF, dir, ref + ".pdf", "http://host/" + ref + ".pdf", 1000, "md5pdf"));
        // The low-res cover goes into the preview path as the pending licence.
        book.setPendingLicence(files.newUrlAttachment(book.getPreviewPath(), FileType.LOW_RES_IMAGE, "cover.png", "http://host/cover.png"));
        // The high-res cover becomes the active licence; BookDaoTest shows saveBook rejects a book
        // without it.
        book.setActiveLicence(files.newUrlAttachment(book.getPreviewPath(), FileType.HIGH_RES_IMAGE, "cover700.png", "http://host/cover700.png"));
        return book;
    }
}
