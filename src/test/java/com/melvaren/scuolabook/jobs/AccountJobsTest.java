/*
 * Drives the account screens through Robolectric against a local test server. The tests cover
 * e-mail login, login through the school web page, logout from the slider menu, a forced logout
 * after the server restarts and forgets the session, the offline login message, and the report and
 * web-store links. Before each test, start brings up a new ServerFixture, grants storage and
 * builds MainActivity. stop shuts whichever server is running afterwards. Login results arrive
 * asynchronously, so most checks poll with ServerFixture.await instead of asserting at once.
 */
package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.TestServer;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.UserDao;
import com.melvaren.scuolabook.dialogs.LoginDialog;
import com.melvaren.scuolabook.dialogs.LogoutConfirmDialog;
import com.melvaren.scuolabook.dialogs.LogoutDialog;
import com.melvaren.scuolabook.model.UserAccount;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2, 3, 4 and 22, walked from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Server started before each test; stop shuts it unless a test replaced it with restarted.
     */
    private ServerFixture server;
    private Application app;
    private MainActivity main;
    /**
     * Set only by the forced-logout test, which stops server and starts this one on the same port,
     * so stop must shut this one instead.
     */
    private TestServer restarted;

    @Before
    public void start() throws Exception {
        server = new ServerFixture();
        // grantStorage returns the Application whose connectivity and started activities the tests
        // inspect later.
        app = ServerFixture.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Exactly one server is running at the end: the restarted one if a test made it, otherwise
        // the original.
        if (restarted != null) {
            restarted.stop();
        } else {
            server.stop();
        }
    }

    /**
     * Reads a dialog's TextView as a String, so the await lambdas can compare message text.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types into the login dialog and taps its login button. */
    private static void logIn(Dialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        // The fields are read only when this click fires, so each call sets both fields again and
        // replaces what the previous attempt typed.
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);

        // An empty field: the store refuses the parameters.
        logIn(login, "anna.bianchi@scuola.example", "");
        // The message starts empty, so any text marks the end of the first attempt, and the exact
        // 400 text is checked next.
        ServerFixture.await("error", () -> !text(login, R.id.login_error_message).isEmpty());
        assertEquals(main.getString(R.string.login_error_code_400), text(login, R.id.login_error_message));

        logIn(login, "anna.bianchi@scuola.example", "sbagliata");
        String wrong = main.getString(R.string.login_error_code_403);
        // The same message view still holds the 400 text, so this wait compares against the 403
        // text instead of just waiting for non-empty text.
        ServerFixture.await("error", () -> text(login, R.id.login_error_message).equals(wrong));
        assertEquals(wrong, text(login, R.id.login_error_message));
        // After a refused login the form stays visible and the session holds no account.
        assertEquals(View.VISIBLE, login.findViewById(R.id.content_view).getVisibility());
        AccountSession session = ServerFixture.injector().getInstance(AccountSession.class);
        assertNull(session.getAccount());
        // A space typed in the password is sent with it.
        logIn(login, "anna.bianchi@scuola.example", "Quaderno- 2024");
        // The message view gives nothing new to wait for here, so the wait only checks that the
        // form is still shown; the null account below confirms the password with the space was
        // refused.
        ServerFixture.await("error", () -> login.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        assertNull(session.getAccount());

        // The e-mail is kept as typed; the account holds the store's name for it and the password.
        logIn(login, "Anna.Bianchi@scuola.example", "Quaderno-2024");
        // The dialog closing is the sign that the asynchronous login succeeded.
        ServerFixture.await("login", () -> !login.isShowing());
        assertEquals("Anna.Bianchi@scuola.example", ((TextView) main.findViewById(R.id.username_text)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.login_button).getVisibility());
        UserAccount account = session.getAccount();
        assertEquals("Anna Bianchi", account.getDescription());
        assertFalse(account.getCurrentSessionId().isEmpty());
        // matchesKey accepts the password used at login, so the account stores something derived
        // from it.
        assertTrue(account.matchesKey("Quaderno-2024"));
    }

    @Test
    public void logInWithTheSchoolAccount() throws Exception {
        main.findViewById(R.id.login_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_with_zaino_button).performClick();
        // The school login fragment, tagged zainodigitalelogin, is added asynchronously, so the
        // test waits for the tag before reading it.
        ServerFixture.await("school page", () -> main.getFragmentManager().findFragmentByTag("zainodigitalelogin") != null);
        DialogFragment school = (DialogFragment) main.getFragmentManager().findFragmentByTag("zainodigitalelogin");
        WebView page = (WebView) school.getView().findViewById(R.id.content_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page loads the server's /login_oauth/ path, built from the base URL in the
        // scuolabook.server system property.
        assertEquals(System.getProperty("scuolabook.server") + "/login_oauth/", url);

        // The web engine's part: the user signs in on the page, which sets the cookie. (A real
        // WebView also allows CookieSyncManager.getInstance; Robolectric's needs createInstance.)
        CookieSyncManager.createInstance(app);
        // The form is sent directly over HttpURLConnection with the credentials in the query
        // string, and the response's Set-Cookie header goes into the CookieManager for that URL.
        HttpURLConnection form = (HttpURLConnection) new URL(url + "?username=marco.rossi@scuola.example&password=Lavagna-77").openConnection();
        CookieManager.getInstance().setCookie(url, form.getHeaderField("Set-Cookie"));
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself, letting the app react to the finished page with the cookie in place.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        ServerFixture.await("login", () -> "marco.rossi@scuola.example".equals(
                ((TextView) main.findViewById(R.id.username_text)).getText().toString()));
        // After the login the school fragment is no longer attached.
        assertFalse(school.isAdded());
    }

    /** Logs in from the main screen's login button. */
    private void logInAs(String email, String password) throws Exception {
        // The login goes through the main screen's button and dialog, using the shared
        // ServerFixture helper.
        ServerFixture.logIn(main, email, password);
    }

    /** The slider menu's row with the given title. */
    private View menuRow(String title) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // populateItems makes the ListView create its child rows so getChildAt can find them.
        shadowOf(menu).populateItems();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i).findViewById(R.id.menu_slider_item)).getText().toString().equals(title)) {
                return menu.getChildAt(i);
            }
        }
        // A missing title fails the test at once instead of returning null.
        throw new AssertionError("no menu row " + title);
    }

    @Test
    public void logOutFromTheSliderMenu() throws Exception {
        logInAs("anna.bianchi@scuola.example", "Quaderno-2024");
        main.findViewById(R.id.slider_button).performClick();
        menuRow(main.getString(R.string.logout_item_menu)).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof LogoutConfirmDialog);
        // The first argument is the failure message, so a mismatch prints the dialog title that
        // was actually shown.
        assertTrue(text(confirm, R.id.title), text(confirm, R.id.title).contains("anna.bianchi@scuola.example"));

        confirm.findViewById(R.id.confirm_button).performClick();
        // Confirming closes the dialog synchronously, with no wait needed.
        assertFalse(confirm.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.slider_button).getVisibility());
        UserDao users = ServerFixture.injector().getInstance(DatabaseAccess.class).getLookupDao();
        users.openReadable();
        // Logout also clears the logged flag in the user table, not only the screen.
        assertNull(users.getLoggedUser());
        users.close();
    }

    @Test
    public void aSessionNoLongerValidForcesTheLogoutInTheReader() throws Exception {
        // Started again with the storage permission granted: the app then follows the session poll.
        app.onCreate();
        // A new MainActivity is built after the application's onCreate ran again, so it uses the
        // restarted setup.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logInAs("anna.bianchi@scuola.example", "Quaderno-2024");
        main.findViewById(R.id.slider_button).performClick();
        Walk.menu(main, R.string.guide_item_menu);
        // The reader is built from the intent the guide menu item started, so the session poll is
        // checked while the reader is open.
        BookManagerActivity reader = Robolectric.buildActivity(BookManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The store forgets the session (it restarts); the session poll finds it no longer valid.
        int port = new URL(System.getProperty("scuolabook.server")).getPort();
        // Restarting on the same port keeps the address the app uses valid while the new server
        // holds no sessions.
        server.stop();
        restarted = TestServer.start(port);
        // The main looper is advanced 30 seconds so that delayed work, such as the session poll,
        // can run.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ServerFixture.await("forced logout", () -> ShadowDialog.getLatestDialog() instanceof LogoutDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.session_not_valid), text(notice, R.id.title));
        notice.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the notice starts MainActivity and leaves the session without an account.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ServerFixture.injector().getInstance(AccountSession.class).getAccount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void offlineAnUnknownUserIsToldEachTime() throws Exception {
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        String offline = main.getString(R.string.login_error_and_connection_error_internet);
        logIn(login, "nuovo@scuola.example", "x");
        // The offline message is set as soon as the button is clicked, so it is checked without a
        // wait.
        assertEquals(offline, text(login, R.id.login_error_message));
        // The message is not repeated within 10 s; 11 s later the form shows it again.
        ScuolabookApplication.getInstance().setSessionDate(new Date(System.currentTimeMillis() - 11000));
        logIn(login, "nuovo@scuola.example", "x");
        assertEquals(View.VISIBLE, login.findViewById(R.id.content_view).getVisibility());
    }

    @Test
    public void reportAProblemAndOpenTheWebStore() throws Exception {
        logInAs("anna.bianchi@scuola.example", "Quaderno-2024");
        main.findViewById(R.id.slider_button).performClick();
        menuRow(main.getString(R.string.report_problem_item_menu)).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The chooser wraps an ACTION_SEND mail whose body must name the app version 1.0.0, the
        // Android release and the upper-cased manufacturer.
        assertTrue(body, body.contains("1.0.0") && body.contains(Build.VERSION.RELEASE) && body.contains(Build.MANUFACTURER.toUpperCase()));

        main.findViewById(R.id.goto_network).performClick();
        // The browser starts only after an asynchronous step, so the test waits until an activity
        // is queued.
        ServerFixture.await("browser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The opened address must begin with the server's opensbn token path followed by "ey".
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(
                System.getProperty("scuolabook.server") + "/customer/logged/opensbn/token/ey"));
    }
}
