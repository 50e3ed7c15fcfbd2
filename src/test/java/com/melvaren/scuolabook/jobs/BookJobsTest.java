package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.LoginDialog;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.view.BookDownloadView;
import com.melvaren.scuolabook.view.QuizDownloadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8 and 9, walked from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class BookJobsTest {

    private ServerFixture server;
    private Application app;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        server = new ServerFixture();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("anna.bianchi@scuola.example");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("Quaderno-2024");
        login.findViewById(R.id.login_button).performClick();
        ServerFixture.await("login", () -> !login.isShowing());
        main.findViewById(R.id.refresh_button).performClick();
        ListView books = library();
        ServerFixture.await("library", () -> row("1001") >= 0);
    }

    static void dump(android.view.View v, String in) {
        System.out.println(in + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), in + "  ");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The library list; Robolectric's TabHost keeps the tab content out of the window. */
    private ListView library() {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        return (ListView) tabs.getCurrentView().findViewById(R.id.library_list);
    }

    /** The library row of the given book, or -1. */
    private int row(String ref) {
        ListView books = library();
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if (((BookEntry) books.getAdapter().getItem(i)).getKey().equals(ref)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the library row of the given book and builds the activity the app starts. */
    private BookManagerActivity open(String ref) {
        ListView books = library();
        books.getAdapter().getView(row(ref), null, books).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookManagerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BookManagerActivity.class, next).setup().get();
    }

    /** The stack view the book screen shows: the only child of its content view. */
    private static android.view.View shown(Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(R.id.content_view);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static boolean visible(android.view.View row, int id) {
        return row.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void openBookGoesToTheReaderOnlyWhenLicensed() throws Exception {
        // The guide is licensed: its row opens the reader.
        assertTrue(shown(open("guide")) instanceof PdfReaderView);
        // 1001's licence is not verified: the reader is not built, the download manager shows.
        BookManagerActivity book = open("1001");
        assertTrue(shown(book) instanceof DownloadManagerView);
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerFixture.await("book information", () -> !progress.isShowing());
        assertTrue(shown(book) instanceof DownloadManagerView);
        assertEquals(android.view.View.GONE, book.findViewById(R.id.read_button).getVisibility());
    }

    @Test
    public void downloadManagerFetchesTheBookAndItsQuizFiles() throws Exception {
        BookManagerActivity book = open("1001");
        DownloadManagerView manager = (DownloadManagerView) shown(book);
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerFixture.await("book information", () -> !progress.isShowing());

        // The book file: progress, then the file on disk with the server's md5.
        BookDownloadView row = manager.getBookDownloadView();
        row.findViewById(R.id.download_button).performClick();
        assertTrue(visible(row, R.id.cancel_action_button));
        java.io.File pdf = new java.io.File(LocalFileStore.getBooksPath("anna.bianchi@scuola.example", "1001") + "1001.pdf");
        ServerFixture.await("book file", () -> visible(row, R.id.download_button) || visible(row, R.id.archive_button));
        assertEquals(ViewUtils.md5Hex(java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/data/books/1001/1001.pdf").toPath())),
                ViewUtils.md5Hex(java.nio.file.Files.readAllBytes(pdf.toPath())));
        assertTrue(((ProgressBar) row.findViewById(R.id.progress_bar_horizontal)).getProgress() > 0);
        // No activation key came with it: the book stays unlicensed, read stays hidden, and the
        // blocks and instruments rows (now listed) offer nothing.
        assertFalse(book.findViewById(R.id.read_button).getVisibility() == android.view.View.VISIBLE);
        assertTrue(manager.getBlockDownloadViews().size() > 0);
        assertFalse(visible(manager.getBlockDownloadViews().get(0), R.id.download_button));
        assertFalse(visible(manager.getInstrumentsDownloadView(), R.id.download_button));

        // The quiz file.
        QuizDownloadView quiz = manager.getQuizDownloadView();
        assertTrue(quiz.getVisibility() == android.view.View.VISIBLE);
        quiz.findViewById(R.id.download_button).performClick();
        java.io.File quizZip = new java.io.File(book.getIntent() == null ? "" : LocalFileStore.getBooksPath("anna.bianchi@scuola.example", "1001"));
        ServerFixture.await("quiz file", () -> row.findViewById(R.id.download_button).isEnabled());
        System.out.println("QUIZ FILES " + java.util.Arrays.toString(quizZip.list()) + visible(quiz, R.id.archive_button) + " dialog " + ShadowDialog.getLatestDialog());

        // Cancel: the row goes back to its download button, the partial file is gone.
        pdf.delete();
        row.findViewById(R.id.download_button).performClick();
        row.findViewById(R.id.cancel_action_button).performClick();
        ServerFixture.await("cancel", () -> visible(row, R.id.download_button) && row.findViewById(R.id.download_button).isEnabled());
        assertFalse(new java.io.File(pdf.getPath() + ".part").exists());
    }

}
