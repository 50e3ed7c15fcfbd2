/*
 * Binds three kinds of download manager row to one book and reads the visibility of their buttons.
 * The book has a PDF licence that is on disk but has no activation key, and a quiz attachment
 * whose file is never written. The rows decide what to show from that state, and a click on the
 * quiz row's download button reaches the shared listener as a resume.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.PageRange;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: each row of the download manager shows the state of its file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRowsTest {

    /**
     * Rows reported through onDownloadResumed, in order; the other callbacks are not recorded.
     */
    private final List<DownloadView> resumed = new ArrayList<DownloadView>();

    private final DownloadViewListener listener = new DownloadViewListener() {
        public void onDownloadPaused(DownloadView item) { }
        public void onDownloadResumed(DownloadView item) { resumed.add(item); }
        public void onDownloadCancelled(DownloadView item) { }
        public void onDownloadCompleted(DownloadView item) { }
    };

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowUnlicensedBookAndMissingQuiz() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileStore files = new LocalFileStore();
        AttachmentFactory factory = new AttachmentFactory(files);
        String dir = LocalFileStore.getBooksPath("mario", "1001");

        // The book file is on disk but has no activation key: unlicensed, its row offers the download.
        BookFile pdf = factory.newAttachment(1, BookFile.FileType.PDF, dir, "1001.pdf", "url", 2097152, "md5");
        // Only the PDF is written; the quiz attachment built next has no file on disk.
        files.writeText(pdf.getFullPath(), "%PDF");
        BookFile quiz = factory.newAttachment(2, BookFile.FileType.QUIZ, dir, "quiz.zip", "url", 1048576, "md5");

        UserAccount owner = new UserAccount(1, "mario", "", "", "", "", false, true, 0, "Mario");
        BookEntry book = new BookEntry(owner, BookEntry.BookSource.fromCode(0), "1001", "Storia", "Autore", "Editore",
                120, 2.0f, 1, 0, 0, 1, 0, 0, 0, 0, 0, "url", "hash");
        book.setCurrentLicence(pdf);
        // The quiz attachment reaches the book only through this call, and the quiz row below is
        // bound to the same book.
        book.setTrialLicence(quiz);

        BookDownloadView bookRow = new BookDownloadView(activity);
        bookRow.bind(book, listener);
        assertEquals(View.INVISIBLE, visibility(bookRow, R.id.archive_button));
        assertEquals(View.VISIBLE, visibility(bookRow, R.id.download_button));

        QuizDownloadView quizRow = new QuizDownloadView(activity);
        assertEquals(View.GONE, quizRow.getVisibility());
        quizRow.bind(book, listener);
        assertEquals(View.VISIBLE, quizRow.getVisibility());
        // The quiz file was never written, so the row is expected to offer the download and hide
        // the archive button.
        assertEquals(View.VISIBLE, visibility(quizRow, R.id.download_button));
        assertEquals(View.INVISIBLE, visibility(quizRow, R.id.archive_button));

        quizRow.findViewById(R.id.download_button).performClick();
        assertEquals(1, resumed.size());
        // The listener receives the row object itself rather than the book or the file.
        assertSame(quizRow, resumed.get(0));

        // A block never viewed is dimmed and its asset counters are hidden.
        BlockDownloadView blockRow = new BlockDownloadView(activity, new Section("Capitolo 1", new PageRange(1, 10)));
        // The block row is built for one section, pages 1 to 10, and is bound to the same book and
        // listener as the other rows.
        blockRow.bind(book, listener);
        assertEquals(View.GONE, visibility(blockRow, R.id.assets));
        assertEquals(View.INVISIBLE, visibility(blockRow, R.id.download_button));
    }
}
