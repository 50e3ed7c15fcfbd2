package com.melvaren.scuolabook.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.inject.Injector;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.TestServer;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.listener.SearchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roboguice.RoboGuice;

/**
 * The one way the tests start the store stand-in (through TestServer, on a free port) and log in:
 * from the main screen's login dialog ({@link #logIn(MainActivity, String, String)}), or through
 * the session as the dialog's presenter does ({@link #login}); waits for background requests to
 * reach the main looper.
 */
public final class ServerFixture {
    public static final String USER = "anna.bianchi@scuola.example";
    public static final String PASSWORD = "Quaderno-2024";

    private final TestServer server;

    public ServerFixture() throws Exception {
        server = TestServer.start(0);
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Logs in from the main screen's login button and dialog, as the user does. */
    public static void logIn(MainActivity main, String user, String password) throws InterruptedException {
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await("login", () -> !login.isShowing());
    }

    /** Grants the storage permission, as the user does when the app asks for it. */
    public static Application grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return app;
    }

    /** Background tasks (requests, downloads, page renders) run in the calling thread; their results arrive through the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
        session.addLoginListener(logins);
        session.login(user, password);
        await("login", () -> logins.count > 0 || !logins.errors.isEmpty());
        return logins;
    }

    /** Records what the session tells the screens. */
    public static class Logins implements SearchListener {
        public int count;
        public final List<Integer> errors = new ArrayList<>();

        @Override
        public void onError(int code) {
            errors.add(code);
        }

        @Override
        public void onForceLogout() {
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
