package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.QuizAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizAnswerDaoTest {

    @Test
    public void answerSavedThenReplacedAndDeleted() throws Exception {
        DbFixture db = new DbFixture();
        QuizAnswerDao dao = db.helper.getChapterDao();
        dao.openReadable();
        assertNotNull(dao.saveAnswer(new QuizAnswer(db.book, "q1", 3, "A")));
        QuizAnswer found = dao.findAnswer(db.book, "q1");
        assertEquals("A", found.getAnswer());
        assertEquals(3, found.getPage());
        assertFalse(found.isSynced());

        // saving the same question again updates the row instead of adding one
        dao.saveAnswer(new QuizAnswer(db.book, "q1", 3, "B"));
        assertEquals("B", dao.findAnswer(db.book, "q1").getAnswer());
        assertEquals(1, dao.getUnsyncedAnswers(db.book).size());

        dao.deleteAnswers(db.user, db.book);
        assertNull(dao.findAnswer(db.book, "q1"));
        dao.close();
    }
}
