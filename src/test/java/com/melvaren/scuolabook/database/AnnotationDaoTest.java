/*
 * Runs a note through the annotation DAO from insert to delete. It checks the queries by page, by
 * id and for unsynchronized entries, against the book stored by DbFixture.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnotationDaoTest {

    @Test
    public void noteSavedFoundUpdatedAndDeleted() throws Exception {
        DbFixture db = new DbFixture();
        // getSyncDao hands out the annotation DAO, which is opened before use and closed at the
        // end.
        AnnotationDao dao = db.helper.getSyncDao();
        dao.openReadable();
        ScoreEntry note = new BookItemFactory().newScoreEntry(db.book, 7, 0.25f, 0.75f);
        note.setLabel("da ripassare");
        // Saving a new note gives it a positive row id.
        assertNotNull(dao.save(note));
        assertTrue(note.getId() > 0);

        EntryList onPage = dao.findByPage(7, db.book);
        assertEquals(1, onPage.size());
        ScoreEntry found = onPage.get(0);
        assertEquals("da ripassare", found.getLabel());
        assertEquals(0.25f, found.getX(), 0.001f);
        assertEquals(0.75f, found.getY(), 0.001f);
        assertEquals(db.book.getId(), found.getBook().getId());
        // A freshly saved note is counted as not yet synchronized.
        assertEquals(1, dao.findUnsynchronized(db.book).size());
        assertTrue(dao.findByPage(8, db.book).isEmpty());

        found.setLabel("ripassato");
        // The note now has an id, so save updates the existing row; findById then returns the new
        // label.
        assertNotNull(dao.save(found));
        assertEquals("ripassato", dao.findById(found.getId(), db.user).getLabel());

        // Once deleted, the note no longer appears on its page.
        assertTrue(dao.deleteAnnotation(found));
        assertTrue(dao.findByPage(7, db.book).isEmpty());
        dao.close();
    }
}
