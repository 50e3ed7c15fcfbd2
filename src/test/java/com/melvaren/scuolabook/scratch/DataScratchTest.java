package com.melvaren.scuolabook.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.view.LibraryView;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

@RunWith(RobolectricTestRunner.class)
public class DataScratchTest {
    @Test
    public void debug() throws Exception {
        Class<?> store = Class.forName("StoreServer");
        Object server = store.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/server/data"));
        System.setProperty("scuolabook.server", (String) store.getMethod("baseUrl").invoke(server));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) { command.run(); }
        });
        AccountSession session = RoboGuice.getInjector(app).getInstance(AccountSession.class);
        session.setPreference("anna.bianchi@scuola.example", "Quaderno-2024");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG account " + session.getAccount());
        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        LibraryView library = new LibraryView(activity);
        activity.setContentView(library);
        library.registerListeners();
        library.synchronize();
        shadowOf(Looper.getMainLooper()).idle();
        BookDao dao = RoboGuice.getInjector(app).getInstance(DatabaseAccess.class).getBookDao();
        dao.openWritable();
        for (BookEntry b : dao.findAllForUser(session.getAccount())) System.out.println("DBG book " + b.getKey() + " " + b.getPath());
        System.out.println("DBG all " + dao.findAllSorted(session.getAccount(), com.melvaren.scuolabook.auth.ItemRepository2.SortOrder.TITLE).size());
        dao.close();
        server.getClass().getMethod("stop").invoke(server);
    }
}
