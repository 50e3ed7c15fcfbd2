package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.LoginDialog;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;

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

    @Test
    public void openBookGoesToTheDownloadManagerUntilLicensed() throws Exception {
        BookManagerActivity book = open("1001");
        ServerFixture.await("book info", () -> true);
        assertTrue(shown(book) instanceof DownloadManagerView);
    }
}
