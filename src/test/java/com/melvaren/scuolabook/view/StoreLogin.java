package com.melvaren.scuolabook.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.google.inject.Injector;
import com.melvaren.scuolabook.auth.AccountSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import roboguice.RoboGuice;

/**
 * Test set-up shared by the view and web tests: the store stand-in (stubs/server) runs, storage
 * is granted, and a user logs in with e-mail and password as from the login dialog. Requests and
 * downloads run in the calling thread; their results arrive through the main looper.
 */
public class StoreLogin {
    public static final String USER = "anna.bianchi@scuola.example";

    private final Object server;
    public final Application app;
    public final Injector injector;

    public StoreLogin() throws Exception {
        Class<?> store = Class.forName("StoreServer");
        server = store.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/server/data"));
        System.setProperty("scuolabook.server", (String) store.getMethod("baseUrl").invoke(server));

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        injector = RoboGuice.getInjector(app);
        injector.getInstance(AccountSession.class).setPreference(USER, "Quaderno-2024");
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() throws Exception {
        System.clearProperty("scuolabook.server");
        server.getClass().getMethod("stop").invoke(server);
    }
}
