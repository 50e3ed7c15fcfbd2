package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.dialogs.AlertMessageDialog;
import com.melvaren.scuolabook.model.BookEntry;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 6, walked from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private ServerFixture server;
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private ListView books;

    @Before
    public void logIn() throws Exception {
        server = new ServerFixture();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("anna.bianchi@scuola.example");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("Quaderno-2024");
        login.findViewById(R.id.login_button).performClick();
        books = library(main);
        ServerFixture.await("login", () -> !login.isShowing());
        // After the login the library still shows only the guide; the refresh button brings the
        // user's two books.
        assertEquals(1, books.getAdapter().getCount());
        main.findViewById(R.id.refresh_button).performClick();
        ServerFixture.await("library", () -> books.getAdapter().getCount() == 3);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * The library list. Robolectric's TabHost builds the tab's content but leaves it out of the
     * window; it is put where the platform's TabHost puts it.
     */
    private static ListView library(MainActivity main) {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        tabs.getTabContentView().addView(tabs.getCurrentView());
        return (ListView) main.findViewById(R.id.library_list);
    }

    private String title(int position) {
        return ((TextView) books.getAdapter().getView(position, null, books).findViewById(R.id.title_book)).getText().toString();
    }

    @Test
    public void libraryShowsSortsSearchesAndKeepsTheBooksOffline() throws Exception {
        assertEquals("Scienze della natura", title(1));
        assertEquals("Storia antica", title(2));
        View row = books.getAdapter().getView(2, null, books);
        assertEquals("Paolo Neri", ((TextView) row.findViewById(R.id.author_book)).getText().toString());
        ServerFixture.await("cover", () -> ((ImageView) row.findViewById(R.id.cached_image)).getDrawable() != null);

        // "Storia antica" was read last: the orders spinner's "last read" puts it first.
        BookDao dao = ServerFixture.injector().getInstance(DatabaseAccess.class).getBookDao();
        dao.openWritable();
        dao.updateLastRead((BookEntry) books.getAdapter().getItem(2), new Date());
        dao.close();
        ((Spinner) main.findViewById(R.id.orders_spinner)).setSelection(1);
        ServerFixture.await("sorted", () -> title(0).equals("Storia antica"));

        SearchView search = (SearchView) main.findViewById(R.id.menu_search);
        search.setQuery("Scienze", false);
        ServerFixture.await("search", () -> books.getAdapter().getCount() == 1);
        assertEquals("Scienze della natura", title(0));
        search.setQuery("", false);
        ServerFixture.await("all books", () -> books.getAdapter().getCount() == 3);

        // No network: the main screen opened again shows the stored list; refreshing says it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        books = library(main);
        ServerFixture.await("stored list", () -> books.getAdapter().getCount() == 3);
        main.findViewById(R.id.refresh_button).performClick();
        ServerFixture.await("message", () -> ShadowDialog.getLatestDialog() instanceof AlertMessageDialog);
        assertEquals(main.getString(R.string.connection_not_available) + main.getString(R.string.library_message_no_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
        assertEquals(3, books.getAdapter().getCount());
    }

    @Test
    public void messagesFromTheLightLibraryAreStored() throws Exception {
        // Leaving the main screen refreshes the library and asks getLightLibrary for the news.
        screen.pause();
        DatabaseAccess database = ServerFixture.injector().getInstance(DatabaseAccess.class);
        ServerFixture.await("notifications", () -> count(database) == 3);
    }

    private static int count(DatabaseAccess database) {
        try (Cursor rows = ((android.database.sqlite.SQLiteOpenHelper) database).getReadableDatabase()
                .rawQuery("select type, ref, version from notification", null)) {
            return rows.getCount();
        }
    }
}
