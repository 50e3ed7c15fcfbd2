package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.LibraryAdapter;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * Job 5: the library shows the user's books from getHistory, with covers and details; the orders
 * spinner sorts them and the search field filters them.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugLibTest {

    private Object server;

    @Before
    public void startServer() throws Exception {
        // The store stand-in (stubs/server, default package) serves the user's history and covers.
        Class<?> store = Class.forName("StoreServer");
        server = store.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/server/data"));
        System.setProperty("scuolabook.server", (String) store.getMethod("baseUrl").invoke(server));
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("scuolabook.server");
        server.getClass().getMethod("stop").invoke(server);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title_book)).getText().toString();
    }

    @Test
    public void showsSortsAndSearchesTheUsersBooks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Requests and downloads run in the calling thread; their results arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        AccountSession session = RoboGuice.getInjector(app).getInstance(AccountSession.class);
        session.setPreference("anna.bianchi@scuola.example", "Quaderno-2024");
        idle();

        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        LibraryView library = new LibraryView(activity);
        activity.setContentView(library);
        library.registerListeners();
        library.synchronize();
        idle();

        System.out.println("DBG account=" + session.getAccount() + " avail=" + session.isNetworkAvailable());
        com.melvaren.scuolabook.database.BookDao d = RoboGuice.getInjector(app).getInstance(DatabaseAccess.class).getBookDao();
        d.openWritable();
        System.out.println("DBG books=" + d.findAllForUser(session.getAccount()).size());
        System.out.println("DBG sorted=" + d.findAllSorted(session.getAccount(), com.melvaren.scuolabook.auth.ItemRepository2.SortOrder.TITLE).size());
        d.close();
        com.melvaren.scuolabook.auth.ItemRepository2 repo = RoboGuice.getInjector(app).getInstance(com.melvaren.scuolabook.auth.ItemRepository2.class);
        repo.addListener(new com.melvaren.scuolabook.listener.MenuListener() {
            public void onCancel() {}
            public void onDismiss() {}
            public void onMessage(String m) { System.out.println("DBG msg " + m); }
            public void onSelect(com.melvaren.scuolabook.model.BookEntryList items) { System.out.println("DBG select " + items.size()); }
        });
        library.onCancel();
        idle();
        ListView list = (ListView) library.findViewById(R.id.library_list);
        System.out.println("DBG count=" + list.getAdapter().getCount());
        try {
            java.lang.reflect.Field f = LibraryView.class.getDeclaredField("adapter"); f.setAccessible(true);
            System.out.println("DBG field adapter=" + ((LibraryAdapter) f.get(library)).getCount() + " same=" + (f.get(library) == list.getAdapter()));
            java.lang.reflect.Field g = repo.getClass().getDeclaredField("listeners"); g.setAccessible(true);
            System.out.println("DBG listeners=" + g.get(repo));
            java.lang.reflect.Field h = LibraryView.class.getDeclaredField("bookList"); h.setAccessible(true);
            System.out.println("DBG same repo=" + (h.get(library) == repo) + " " + h.get(library));
        } catch (Exception e) { throw new RuntimeException(e); }
        LibraryAdapter books = (LibraryAdapter) list.getAdapter();
        assertEquals(2, books.getCount());
        assertEquals("Scienze della natura", title(list, 0));
        assertEquals("Storia antica", title(list, 1));
        View row = books.getView(1, null, list);
        assertEquals("Paolo Neri", ((TextView) row.findViewById(R.id.author_book)).getText().toString());
        idle();
        ImageView cover = (ImageView) row.findViewById(R.id.cached_image);
        assertNotNull(cover.getDrawable());

        // "Storia antica" is read; sorted by last read it comes first.
        BookDao dao = RoboGuice.getInjector(app).getInstance(DatabaseAccess.class).getBookDao();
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
