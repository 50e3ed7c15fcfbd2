package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 6, walked from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private ServerFixture server;
    private Application app;
    private MainActivity main;
    private ListView books;

    @Before
    public void logIn() throws Exception {
        server = new ServerFixture();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dump(main.getWindow().getDecorView(), "");
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("anna.bianchi@scuola.example");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("Quaderno-2024");
        login.findViewById(R.id.login_button).performClick();
        books = (ListView) main.findViewById(R.id.library_list);
        ServerFixture.await("library", () -> books.getAdapter().getCount() == 2);
    }

    static void dump(android.view.View v, String in) {
        System.out.println("DUMP" + in + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), in + "  ");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String title(int position) {
        return ((TextView) books.getAdapter().getView(position, null, books).findViewById(R.id.title_book)).getText().toString();
    }

    @Test
    public void libraryShowsSortsSearchesAndKeepsTheBooksOffline() throws Exception {
        assertEquals("Scienze della natura", title(0));
        assertEquals("Storia antica", title(1));
        android.view.View row = books.getAdapter().getView(1, null, books);
        assertEquals("Paolo Neri", ((TextView) row.findViewById(R.id.author_book)).getText().toString());
        ServerFixture.await("cover", () -> ((ImageView) row.findViewById(R.id.cached_image)).getDrawable() != null);

        // "Storia antica" was read last: the orders spinner's "last read" puts it first.
        BookDao dao = ServerFixture.injector().getInstance(DatabaseAccess.class).getBookDao();
        dao.openWritable();
        dao.updateLastRead((BookEntry) books.getAdapter().getItem(1), new Date());
        dao.close();
        ((Spinner) main.findViewById(R.id.orders_spinner)).setSelection(1);
        ServerFixture.await("sorted", () -> title(0).equals("Storia antica"));

        SearchView search = (SearchView) main.findViewById(R.id.menu_search);
        search.setQuery("Scienze", false);
        ServerFixture.await("search", () -> books.getAdapter().getCount() == 1);
        assertEquals("Scienze della natura", title(0));
        search.setQuery("", false);
        ServerFixture.await("all books", () -> books.getAdapter().getCount() == 2);

        // No network: refreshing says so, and the stored list stays.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.refresh_button).performClick();
        ServerFixture.await("message", () -> ShadowDialog.getLatestDialog() instanceof AlertMessageDialog);
        assertEquals(2, books.getAdapter().getCount());
    }

    @Test
    public void messagesFromTheLightLibraryAreStored() throws Exception {
        SQLiteOpen:
        {
        }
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
