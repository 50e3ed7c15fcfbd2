/*
 * Checks quiz answer storage keyed on book and question. A second save for the same question
 * replaces the answer, and a second account sharing the same book id keeps its own answer.
 * deleteAnswers then clears the first user's answers for the book. The user DAO is opened and
 * closed only around creating the second account, while the answer DAO stays open throughout.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;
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
        // A freshly saved answer starts unsynced, which is why getUnsyncedAnswers counts it below.
        assertFalse(found.isSynced());

        // saving the same question again updates the row instead of adding one
        dao.saveAnswer(new QuizAnswer(db.book, "q1", 3, "B"));
        assertEquals("B", dao.findAnswer(db.book, "q1").getAnswer());
        assertEquals(1, dao.getUnsyncedAnswers(db.book).size());

        // another account that reads the same book row (as every account reads the guide's) keeps
        // its own answer to the same question
        UserDao users = db.helper.getLookupDao();
        users.openReadable();
        BookEntry shared = DbFixture.newBook(users.insertUser(new UserAccount("luca", "Luca Verdi", "pw", "", "S2")), "ref1", "Storia", 1);
        users.close();
        // Copying the first book's id makes both entries point at one book row, so only the owning
        // account separates the two answers.
        shared.setId(db.book.getId());
        dao.saveAnswer(new QuizAnswer(shared, "q1", 3, "C"));
        // The second account's save left the first account's "B" untouched.
        assertEquals("B", dao.findAnswer(db.book, "q1").getAnswer());
        assertEquals("C", dao.findAnswer(shared, "q1").getAnswer());

        dao.deleteAnswers(db.user, db.book);
        // A deleted answer reads back as null, not as an empty answer.
        assertNull(dao.findAnswer(db.book, "q1"));
        dao.close();
    }
}
