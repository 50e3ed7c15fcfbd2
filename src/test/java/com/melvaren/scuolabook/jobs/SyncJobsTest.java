/*
 * Exercises sync against the test server along three paths: the conversion of a legacy SQLite
 * database when MainActivity starts, quiz answers saved through the web page's bridge, and the
 * auto-sync toggle together with the reader's sync on back. The cloud helper posts a delta commit
 * straight to the server and returns its reply; this is how the tests read what the server holds
 * for a book, and with no items it only reads. setUp starts a new server and grants storage before
 * each test, and stop shuts the server down.
 */
package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.JavascriptWebviewActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.AccountStore;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.web.WebBridge;
import com.melvaren.scuolabook.auth.ServerFixture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19, 20 and 21, walked from the screens that start them, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private ServerFixture server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
        app = ServerFixture.grantStorage();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** What the stand-in holds for the user's book: the reply to a delta commit of the given items. */
    private static String cloud(String bookId, String... items) throws Exception {
        // Opens a POST to the server's commit endpoint; the body must be written before
        // getInputStream, which sends the request and reads the reply.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("scuolabook.server")
                + "/cloud/public/distributors/textstore/auto/commit").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<cloud><modus>delta</modus><user>" + ServerFixture.USER + "</user><bookId>" + bookId
                    + "</bookId><items>" + String.join("", items) + "</items></cloud>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void oldDatabaseIsConvertedAndSentAtStart() throws Exception {
        // The legacy database a former version left: a bookmark, a note and a drawing of book 1001, and a
        // bookmark of a book the user does not own (the server refuses it, so it stays); and the deletion
        // of a note the server holds.
        String held = cloud("1001", "<item><type>note</type><action>add</action><page>9</page><x>10</x><y>10</y>"
                + "<text>da cancellare</text></item>");
        // The whole reply is replaced by the captured digits; (?s) lets .* cross line breaks, and
        // because the leading .* is greedy, the last revision value is the one kept.
        String revision = held.replaceAll("(?s).*<revision>(\\d+)</revision>.*", "$1");
        // The legacy database file SCUOLABOOK sits in the databases folder next to the app's files
        // folder.
        File legacy = new File(app.getFilesDir().getParentFile(), "databases/SCUOLABOOK");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        // Four tables in the shape the conversion reads: bookmarks, notes, overlay drawings and
        // deletions.
        db.execSQL("CREATE TABLE bookmark (PageNum INTEGER, name TEXT, BookId TEXT, Revision INTEGER, UserName TEXT, ModifyC INTEGER)");
        db.execSQL("CREATE TABLE notes (PageNum INTEGER, x TEXT, y TEXT, testo TEXT, Revision INTEGER, BookId TEXT, UserName TEXT, ModifyC INTEGER, idServer INTEGER)");
        db.execSQL("CREATE TABLE OverlayImage (PageNum INTEGER, ImageData BLOB, BookId TEXT, Revision INTEGER, UserName TEXT, ModifyC INTEGER)");
        db.execSQL("CREATE TABLE deleted (PageNum INTEGER, Revision INTEGER, idServer INTEGER, BookId TEXT, UserName TEXT, data TEXT)");
        db.execSQL("INSERT INTO bookmark VALUES (3, 'Capitolo 2', '1001', 0, ?, 1)", new Object[] {ServerFixture.USER});
        db.execSQL("INSERT INTO notes VALUES (1, '0.25', '0.5', 'ripassare le date', 0, '1001', ?, 1, 0)", new Object[] {ServerFixture.USER});
        db.execSQL("INSERT INTO OverlayImage VALUES (4, ?, '1001', 0, ?, 1)", new Object[] {
                Files.readAllBytes(new File("stubs/server/data/books/1001/cover.png").toPath()), ServerFixture.USER});
        // The user does not own book 9999, so the server refuses this bookmark and it stays in the
        // table.
        db.execSQL("INSERT INTO bookmark VALUES (0, 'Altro', '9999', 0, ?, 1)", new Object[] {ServerFixture.USER});
        // The deletion names the note held on the server by its revision, which is used for both
        // Revision and idServer.
        db.execSQL("INSERT INTO deleted VALUES (8, ?, ?, '1001', ?, 'note')", new Object[] {revision, revision, ServerFixture.USER});
        db.close();

        // A first start with the server out of reach sends nothing, so the legacy notes stay; the
        // next start sends them.
        String url = System.getProperty("scuolabook.server");
        server.stop();
        // The address is put back after stop, so the app still calls the same server, which is now
        // stopped, and the first conversion cannot send anything.
        System.setProperty("scuolabook.server", url);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        awaitConversion();
        db = SQLiteDatabase.openDatabase(legacy.getPath(), null, 0);
        // The note row is still there because nothing reached the server.
        assertEquals(1, db.rawQuery("SELECT * FROM notes", null).getCount());
        db.close();
        server = new ServerFixture();
        // Pausing and resuming the main screen runs the conversion again, now with the server up.
        main.pause().resume();
        awaitConversion();

        String items = cloud("1001");
        // Legacy pages arrive shifted by one: the bookmark on PageNum 3 comes out as page 4, and
        // the drawing on PageNum 4 as page 5.
        assertTrue(items, items.contains("<label>Capitolo 2</label>") && items.contains("<page>4</page>"));
        assertTrue(items, items.contains("<text>ripassare le date</text>"));
        assertTrue(items, items.contains("<type>image</type><page>5</page>"));
        // The note committed at the start was removed through the deleted row.
        assertFalse(items, items.contains("da cancellare"));
        db = SQLiteDatabase.openDatabase(legacy.getPath(), null, 0);
        // Rows that were sent leave the legacy tables, while the refused 9999 bookmark remains.
        assertEquals(0, db.rawQuery("SELECT * FROM notes", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM bookmark WHERE BookId = '9999'", null).getCount());
        db.close();
    }

    /** Waits for the old database conversion that the main screen's progress dialog shows. */
    private static void awaitConversion() throws InterruptedException {
        // Keeps the last ProgressDialog shown, then copies it into an effectively final local so
        // the lambda can read it.
        Dialog progress = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                progress = shown;
            }
        }
        Dialog converting = progress;
        ServerFixture.await("conversion", () -> !converting.isShowing());
    }

    @Test
    public void quizAnswersAreSavedAndSentToTheCloud() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Walk.logIn(main, ServerFixture.USER, ServerFixture.PASSWORD);

        // A quiz of book 1001 opened as the reader opens it; the page saves answers through the
        // bridge. Auto-sync is off: the answer is kept on the device only.
        WebBridge quiz = openQuiz();
        // The arguments are the book id, the quiz set id, the answers as JSON text and the name of
        // the JavaScript callback.
        quiz.savequiz("1001", "q0", "[{\"answer\":\"A\"}]", "onSaved");
        // With auto-sync off, the answer can be read at once from the local account store.
        assertEquals("[{\"answer\":\"A\"}]", ServerFixture.injector().getInstance(AccountStore.class)
                .loadAccount(book("1001"), "q0").getAnswer());

        // The slider menu's auto-sync toggle on: the next answer is sent too.
        Walk.menu(main, R.string.auto_syncronize_item_menu);
        quiz = openQuiz();
        quiz.savequiz("1001", "q1", "[{\"answer\":\"B\"}]", "onSaved");
        // Checked exceptions cannot leave the lambda, so a failed read is rethrown as an
        // AssertionError.
        ServerFixture.await("cloud", () -> {
            try {
                return cloud("1001").contains("<quizsetId>q1</quizsetId>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String items = cloud("1001");
        assertTrue(items, items.contains("answer\":\"B"));
        // q0 was saved while auto-sync was off and is not sent later when q1 is.
        assertFalse(items, items.contains("<quizsetId>q0</quizsetId>"));
    }

    @Test
    public void autoSyncToggleAndTheReadersSync() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Walk.logIn(main, ServerFixture.USER, ServerFixture.PASSWORD);
        // The slider menu's auto-sync toggle: off after login, on after a tap.
        AccountSession session = ServerFixture.injector().getInstance(AccountSession.class);
        // Auto-sync is off after login; each tap of the menu item flips the session's connected
        // state.
        assertFalse(session.isConnected());
        Walk.menu(main, R.string.auto_syncronize_item_menu);
        assertTrue(session.isConnected());

        // The guide from the slider menu: the reader shows the connection result.
        Walk.menu(main, R.string.guide_item_menu);
        BookManagerActivity guide = Robolectric.buildActivity(BookManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ServerFixture.await("reader", () -> true);
        TextView result = (TextView) guide.findViewById(R.id.connection_message);
        // The session is connected, so the reader shows the success message.
        assertEquals(guide.getString(R.string.connection_message_success), result.getText().toString());

        // A bookmark is kept. Back synchronises the guide, as every book, and closes it when the
        // reply arrives.
        guide.findViewById(R.id.bookmark_menu_item).performClick();
        Dialog bookmark = ShadowDialog.getLatestDialog();
        ((EditText) bookmark.findViewById(R.id.bookmark_label_text)).setText("Indice");
        bookmark.findViewById(R.id.confirm_button).performClick();
        // The bookmark button shows as selected once the current page carries a bookmark.
        assertTrue(guide.findViewById(R.id.bookmark_menu_item).isSelected());
        // Back goes through onKeyDown, which starts the guide's sync; the activity finishes when
        // the reply arrives.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ServerFixture.await("close", guide::isFinishing);

        // Auto-sync off again.
        Walk.menu(main, R.string.auto_syncronize_item_menu);
        assertFalse(session.isConnected());
    }

    private static BookEntry book(String ref) {
        return ServerFixture.injector().getInstance(BookLibrary.class).openBook(ref);
    }

    private WebBridge openQuiz() {
        // A quiz item of book 1001 on page 7, the same page passed as current_page.
        MediaItem item = new MediaItem(book("1001").getStoragePath(), ElementType.QUIZ, "Verifica", "q1", null, 7, null);
        Intent intent = new Intent(app, JavascriptWebviewActivity.class).putExtra("current_page", 7)
                .putExtra("book_ref", "1001").putExtra("multimedia_content", item);
        JavascriptWebviewActivity page = Robolectric.buildActivity(JavascriptWebviewActivity.class, intent).setup().get();
        // The page registers its bridge on the web view under the name Android, and the test calls
        // that bridge directly.
        return (WebBridge) shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }
}
