package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.LibraryAdapter;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import roboguice.activity.RoboActivity;

/**
 * Job 5: the library shows the user's books from getHistory, with covers and details; the orders
 * spinner sorts them and the search field filters them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest {

    private StoreLogin store;

    @Before
    public void logIn() throws Exception {
        store = new StoreLogin();
    }

    @After
    public void stopServer() throws Exception {
        store.stop();
    }

    private static void idle() {
        StoreLogin.idle();
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title_book)).getText().toString();
    }

    @Test
    public void showsSortsAndSearchesTheUsersBooks() {
        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        LibraryView library = new LibraryView(activity);
        activity.setContentView(library);
        library.registerListeners();
        library.synchronize();
        idle();

        ListView list = (ListView) library.findViewById(R.id.library_list);
        LibraryAdapter books = (LibraryAdapter) list.getAdapter();
        assertEquals(2, books.getCount());
        assertEquals("Scienze della natura", title(list, 0));
        assertEquals("Storia antica", title(list, 1));
        View row = books.getView(1, null, list);
        assertEquals("Paolo Neri", ((TextView) row.findViewById(R.id.author_book)).getText().toString());
        idle();
        ImageView cover = (ImageView) row.findViewById(R.id.cached_image);
        assertNotNull(cover.getDrawable());

        // The book file is not downloaded yet: its download area opens the download manager.
        View download = row.findViewById(R.id.download_manager_layout);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("1002", opened.getStringExtra("book_ref"));
        assertTrue(opened.getBooleanExtra("show_download_manager", false));

        // "Storia antica" is read; sorted by last read it comes first.
        BookDao dao = store.injector.getInstance(DatabaseAccess.class).getBookDao();
        dao.openWritable();
        dao.updateLastRead(books.getItem(1), new Date());
        dao.close();
        Spinner orders = (Spinner) library.findViewById(R.id.orders_spinner);
        orders.setSelection(1);
        idle();
        assertEquals("Storia antica", title(list, 0));
        orders.setSelection(0);
        idle();
        assertEquals("Scienze della natura", title(list, 0));

        android.widget.SearchView search = (android.widget.SearchView) library.findViewById(R.id.menu_search);
        search.setQuery("Storia", false);
        idle();
        assertEquals(1, books.getCount());
        assertEquals("Storia antica", title(list, 0));

        search.setQuery("", false);
        idle();
        assertEquals(2, books.getCount());
    }
}
