package com.melvaren.scuolabook.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.inject.Injector;
import com.melvaren.scuolabook.listener.SearchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Starts the store stand-in (stubs/server, default package) on a free port and points the app at
 * it through the scuolabook.server property; waits for background requests to reach the main
 * looper.
 */
public final class ServerFixture {

    private final Object server;

    public ServerFixture() throws Exception {
        Class<?> type = Class.forName("StoreServer");
        server = type.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/server/data"));
        System.setProperty("scuolabook.server", (String) type.getMethod("baseUrl").invoke(server));
    }

    public void stop() throws Exception {
        System.clearProperty("scuolabook.server");
        server.getClass().getMethod("stop").invoke(server);
    }

    public static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Logs in through the session and waits for its onLogin. */
    public static Logins login(AccountSession session, String user, String password) throws InterruptedException {
        Logins logins = new Logins();
        session.addSyncListener(logins);
        session.setPreference(user, password);
        await("login", () -> logins.count > 0 || !logins.errors.isEmpty());
        return logins;
    }

    /** Records what the session tells the screens. */
    public static class Logins implements SearchListener {
        public int count;
        public int forcedLogouts;
        public final List<Integer> errors = new ArrayList<>();

        @Override
        public void onError(int code) {
            errors.add(code);
        }

        @Override
        public void onForceLogout() {
            forcedLogouts++;
        }

        @Override
        public void onLogin() {
            count++;
        }

        @Override
        public void onLogout() {
        }
    }
}
