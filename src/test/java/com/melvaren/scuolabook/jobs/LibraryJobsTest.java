/*
 * Walks the library and notifications tabs of the main screen through Robolectric with a logged-in
 * user against the local test server. It covers the listing, ordering by last read and by title,
 * search, reopening offline with a refresh, and the news rows the login writes to the notification
 * table. Before each test, logIn starts the server, grants storage, builds MainActivity, takes its
 * library list and waits until the list shows three books. The helpers build row views from the
 * adapter on demand, and count queries the notification table directly.
 */
package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 6, walked from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private ServerFixture server;
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * Library list of the current main screen; reassigned when the screen is rebuilt offline so
     * later waits read the new adapter.
     */
    private ListView books;

    @Before
    public void logIn() throws Exception {
        server = new ServerFixture();
        app = ServerFixture.grantStorage();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The list is taken before login so the wait below watches the same adapter the login
        // fills.
        books = Walk.library(main);
        ServerFixture.logIn(main, ServerFixture.USER, ServerFixture.PASSWORD);
        // The login alone brings the user's two books beside the guide.
        ServerFixture.await("library", () -> books.getAdapter().getCount() == 3);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String title(int position) {
        // Builds the row view for a position straight from the adapter, so it does not depend on
        // which rows the ListView has laid out.
        return ((TextView) books.getAdapter().getView(position, null, books).findViewById(R.id.title_book)).getText().toString();
    }

    @Test
    public void libraryShowsSortsSearchesAndKeepsTheBooksOffline() throws Exception {
        // Another tab chosen and the library chosen again: it still follows the spinner and search.
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2);
        tabs.setCurrentTab(0);
        // In the default title order these two books sit at positions 1 and 2.
        assertEquals("Scienze della natura", title(1));
        assertEquals("Storia antica", title(2));
        View row = books.getAdapter().getView(2, null, books);
        assertEquals("Paolo Neri", ((TextView) row.findViewById(R.id.author_book)).getText().toString());
        // The cover is loaded asynchronously, so the test waits for the image view to get a
        // drawable.
        ServerFixture.await("cover", () -> ((ImageView) row.findViewById(R.id.cached_image)).getDrawable() != null);

        // The book file is not downloaded yet: its download area opens the download manager.
        View download = row.findViewById(R.id.download_manager_layout);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Row 2 is book 1002, and the extras make the started screen open on its download manager.
        assertEquals("1002", opened.getStringExtra("book_ref"));
        assertTrue(opened.getBooleanExtra("show_download_manager", false));

        // "Storia antica" was read last: the orders spinner's "last read" puts it first.
        BookDao dao = ServerFixture.injector().getInstance(DatabaseAccess.class).getBookDao();
        dao.openWritable();
        // Sets the last-read date of row 2's book to now directly in the book table, which the
        // spinner's "last read" option then sorts on.
        dao.updateLastRead((BookEntry) books.getAdapter().getItem(2), new Date());
        dao.close();
        ((Spinner) main.findViewById(R.id.orders_spinner)).setSelection(1);
        // Re-sorting is asynchronous, so the test polls the first title.
        ServerFixture.await("sorted", () -> title(0).equals("Storia antica"));
        ((Spinner) main.findViewById(R.id.orders_spinner)).setSelection(0);
        // Option 0 brings back title order, with "Scienze della natura" again at position 1.
        ServerFixture.await("sorted by title", () -> title(1).equals("Scienze della natura"));

        SearchView search = (SearchView) main.findViewById(R.id.menu_search);
        // With submit false the query filters as typed, and only one title matches "Scienze".
        search.setQuery("Scienze", false);
        ServerFixture.await("search", () -> books.getAdapter().getCount() == 1);
        assertEquals("Scienze della natura", title(0));
        // An empty query brings back all three rows.
        search.setQuery("", false);
        ServerFixture.await("all books", () -> books.getAdapter().getCount() == 3);

        // No network: the main screen opened again shows the stored list; refreshing says it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new MainActivity built without network has to show the list stored by the earlier
        // login.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        books = Walk.library(main);
        ServerFixture.await("stored list", () -> books.getAdapter().getCount() == 3);
        main.findViewById(R.id.refresh_button).performClick();
        ServerFixture.await("message", () -> ShadowDialog.getLatestDialog() instanceof AlertMessageDialog);
        // The dialog title joins the connection message and the library's no-connection text.
        assertEquals(main.getString(R.string.connection_not_available) + main.getString(R.string.library_message_no_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
        // The failed refresh leaves the stored three rows in place.
        assertEquals(3, books.getAdapter().getCount());
    }

    @Test
    public void messagesFromTheLightLibraryAreShownInTheirTab() throws Exception {
        // The login asked getLightLibrary for the news: the app's release, then one row per book.
        DatabaseAccess database = ServerFixture.injector().getInstance(DatabaseAccess.class);
        // The test waits on the table itself, then checks that the tab's list shows the same three
        // rows.
        ServerFixture.await("notifications", () -> count(database) == 3);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Clicking the tab view, rather than calling setCurrentTab, opens the notifications tab as
        // a user tap would.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ListView messages = (ListView) tabs.getCurrentView().findViewById(R.id.notification_list_view);
        assertEquals(3, messages.getAdapter().getCount());
        // Row 0 is the app release notice and row 1 a book update.
        assertEquals(main.getString(R.string.update_scuolabook), text(messages, 0, R.id.description_text_view));
        assertEquals(main.getString(R.string.update_book), text(messages, 1, R.id.description_text_view));

        // Logged out, only the guide and no news; the next user sees only their own book and news.
        tabs.setCurrentTab(0);
        main.findViewById(R.id.slider_button).performClick();
        Walk.menu(main, R.string.logout_item_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Logout applies synchronously: right after the confirm, the library is back to the guide
        // alone.
        assertEquals(1, books.getAdapter().getCount());
        tabs.setCurrentTab(2);
        // The same messages list empties on logout, without being looked up again.
        assertEquals(0, messages.getAdapter().getCount());
        tabs.setCurrentTab(0);
        ServerFixture.logIn(main, "marco.rossi@scuola.example", "Lavagna-77");
        // Marco's library has two rows, with 1002 at position 1 as found by Walk.row.
        ServerFixture.await("marco's library", () -> books.getAdapter().getCount() == 2 && Walk.row(main, "1002") == 1);
        // Two notifications for Marco: the release notice and one for his book.
        ServerFixture.await("marco's notifications", () -> count(database) == 2);
        tabs.setCurrentTab(2);
        assertEquals(2, messages.getAdapter().getCount());

        // A book's button opens its download manager.
        messages.getAdapter().getView(1, null, messages).findViewById(R.id.action_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("1002", opened.getStringExtra("book_ref"));
        assertTrue(opened.getBooleanExtra("show_download_manager", false));
    }

    private static String text(ListView list, int position, int id) {
        // Builds the row view at the position afresh and reads the text of the given view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int count(DatabaseAccess database) {
        // The DatabaseAccess instance is cast to SQLiteOpenHelper to run a raw count over the
        // notification table, and try-with-resources closes the cursor.
        try (Cursor cursor = ((android.database.sqlite.SQLiteOpenHelper) database).getReadableDatabase()
                .rawQuery("select count(*) from notification", null)) {
            // count(*) returns one row, so moveToFirst positions the cursor before column 0 is
            // read.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
