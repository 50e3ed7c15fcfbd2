package com.melvaren.scuolabook.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.inject.Injector;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.ServerFixture;

/**
 * Test set-up shared by the view and web tests: the store stand-in runs and the user logs in
 * (both through {@link ServerFixture}), storage is granted. Requests and downloads run in the
 * calling thread; their results arrive through the main looper.
 */
public class StoreLogin {
    public static final String USER = ServerFixture.USER;

    private final ServerFixture server;
    public final Application app;
    public final Injector injector;

    public StoreLogin() throws Exception {
        server = new ServerFixture();
        app = ServerFixture.grantStorage();
        ServerFixture.runTasksInline();
        injector = ServerFixture.injector();
        ServerFixture.login(injector.getInstance(AccountSession.class), USER, ServerFixture.PASSWORD);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
