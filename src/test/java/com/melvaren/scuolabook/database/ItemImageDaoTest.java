/*
 * Checks that per-page drawings of a book go through the DAO built by DbFixture: insert, lookup by
 * page, in-place update, the unsynchronized list and deletion by user. The DAO is opened once
 * before the calls and closed at the end, and a page with no stored drawing reads back as a new
 * drawing with id 0 rather than null.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.DrawingAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemImageDaoTest {

    @Test
    public void drawingOfAPageSavedReplacedAndDeleted() throws Exception {
        DbFixture db = new DbFixture();
        ItemImageDao dao = db.helper.getResourceDao();
        dao.openReadable();
        DrawingAnnotation drawing = new DrawingAnnotation(db.book, 4);
        drawing.setData(new byte[] {1, 2, 3});
        assertNotNull(dao.insertItem(drawing));

        DrawingAnnotation found = dao.findByPage(4, db.book);
        // Matching ids show that findByPage, keyed on page and book, returns the row just
        // inserted.
        assertEquals(drawing.getId(), found.getId());
        assertArrayEquals(new byte[] {1, 2, 3}, found.getData());

        found.setData(new byte[] {9});
        dao.updateItem(found, true);
        assertArrayEquals(new byte[] {9}, dao.findByPage(4, db.book).getData());
        // One insert and one update of page 4 leave exactly one drawing awaiting sync, so the
        // update rewrote that row.
        assertEquals(1, dao.findUnsynchronized(db.book).size());

        // a page without a drawing gives a new, unsaved one
        assertEquals(0, dao.findByPage(5, db.book).getId());

        dao.deleteByUser(db.user, db.book);
        // After deleteByUser, page 4 falls back to an unsaved drawing, so its id is 0.
        assertEquals(0, dao.findByPage(4, db.book).getId());

        // a book without owner (as findByRef reads one): its drawing is stored and found
        db.book.setOwner(null);
        assertNotNull(dao.updateItem(new DrawingAnnotation(db.book, 6), true));
        assertNotEquals(0, dao.findByPage(6, db.book).getId());
        dao.close();
    }
}
