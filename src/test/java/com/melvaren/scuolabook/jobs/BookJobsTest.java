package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.view.BookDownloadView;
import com.melvaren.scuolabook.view.QuizDownloadView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

/**
 * Jobs 8 and 9, walked as the user does: the main screen, the login dialog, the library row of a
 * book, then the book screen the app starts and its download manager, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookJobsTest {

    private ServerFixture server;
    private MainActivity main;
    private ActivityController<BookManagerActivity> screen;

    @Before
    public void logIn() throws Exception {
        server = new ServerFixture();
        ServerFixture.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Walk.logIn(main, ServerFixture.USER, ServerFixture.PASSWORD);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Taps the library row of the book, builds the activity the app starts, waits for its book information. */
    private BookManagerActivity open(String ref) throws InterruptedException {
        ListView books = Walk.library(main);
        books.getAdapter().getView(Walk.row(main, ref), null, books).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookManagerActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(BookManagerActivity.class, next);
        BookManagerActivity book = screen.setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerFixture.await("book information", () -> progress == null || !progress.isShowing());
        return book;
    }

    /** The stack view the book screen shows: the last child of its content view. */
    private static View shown(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_view);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String md5(File file) throws Exception {
        return ViewUtils.md5Hex(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openBookGoesToTheReaderOnlyWhenLicensed() throws Exception {
        // The guide is licensed: its row opens the reader.
        assertTrue(shown(open("guide")) instanceof PdfReaderView);
        screen.pause().stop().destroy();
        // Opened again with its assets file kept and its instruments file gone: the book files'
        // synchronisation fetches the instruments file anew. Read to page 3, then closed.
        File instruments = new File(LocalFileStore.getBooksPath(ServerFixture.USER, "guide") + "instruments.xml");
        assertTrue(instruments.delete());
        BookManagerActivity guide = open("guide");
        assertTrue(shown(guide) instanceof PdfReaderView);
        assertTrue(instruments.isFile());
        EditText field = (EditText) guide.findViewById(R.id.page_number);
        field.setText("3");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.pause().stop().destroy();
        // 1001's licence is not verified: the download manager shows, with no read button.
        BookManagerActivity book = open("1001");
        assertTrue(shown(book) instanceof DownloadManagerView);
        assertFalse(visible(book.getWindow().getDecorView(), R.id.read_button));
        // The closed guide takes no part in opening 1002: 1002 keeps its last page.
        BookLibrary books = RoboGuice.getInjector(main).getInstance(BookLibrary.class);
        int lastPage = books.openBook("1002").getLastReadPage();
        open("1002");
        assertEquals(lastPage, books.openBook("1002").getLastReadPage());
    }

    @Test
    public void downloadManagerFetchesDeletesAndCancels() throws Exception {
        BookManagerActivity book = open("1001");
        DownloadManagerView manager = (DownloadManagerView) shown(book);
        String folder = LocalFileStore.getBooksPath(ServerFixture.USER, "1001");

        // The book file: progress, then the file on disk with the server's md5.
        BookDownloadView bookRow = manager.getBookDownloadView();
        bookRow.findViewById(R.id.download_button).performClick();
        assertTrue(visible(bookRow, R.id.cancel_action_button));
        ServerFixture.await("book file", () -> visible(bookRow, R.id.download_button) && manager.getBlockDownloadViews().size() > 0);
        File pdf = new File(folder + "1001.pdf");
        assertEquals(md5(new File("stubs/server/data/books/1001/1001.pdf")), md5(pdf));
        // An SBI book: its plus came with it, unzipped into the book folder (the zoom index).
        assertTrue(new File(folder + "zoom/index.xml").isFile());
        assertTrue(((ProgressBar) bookRow.findViewById(R.id.progress_bar_horizontal)).getProgress() > 0);
        // No activation key came with it: still unlicensed, so no read button, and the blocks and
        // instruments rows (listed now) offer nothing to download.
        assertFalse(visible(book.getWindow().getDecorView(), R.id.read_button));
        assertFalse(visible(manager.getBlockDownloadViews().get(0), R.id.download_button));
        assertFalse(visible(manager.getInstrumentsDownloadView(), R.id.download_button));

        // The quiz file, unzipped into quiz/; then deleted through its confirm dialog: the row offers
        // the download again, and its unzipped files are gone.
        QuizDownloadView quizRow = manager.getQuizDownloadView();
        quizRow.findViewById(R.id.download_button).performClick();
        ServerFixture.await("quiz file", () -> visible(quizRow, R.id.archive_button));
        File quiz = new File(folder + "quiz");
        assertTrue(quiz.list().length > 0);
        quizRow.findViewById(R.id.archive_button).performClick();
        ConfirmDialog confirm = quizRow.getConfirmDialog();
        confirm.findViewById(R.id.button_yes).performClick();
        assertTrue(visible(quizRow, R.id.download_button));
        assertFalse(quiz.exists());

        // Cancel: the book row goes back to its download button and leaves no partial file.
        pdf.delete();
        bookRow.findViewById(R.id.download_button).performClick();
        bookRow.findViewById(R.id.cancel_action_button).performClick();
        ServerFixture.await("cancel", () -> visible(bookRow, R.id.download_button)
                && bookRow.findViewById(R.id.download_button).isEnabled());
        assertFalse(new File(pdf.getPath() + ".part").exists());
    }
}
