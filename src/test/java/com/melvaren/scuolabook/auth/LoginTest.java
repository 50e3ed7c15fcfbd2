package com.melvaren.scuolabook.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.Bookmark2;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ServerFixture server;
    private AccountSession session;

    @Before
    public void setUp() throws Exception {
        server = new ServerFixture();
        session = ServerFixture.injector().getInstance(AccountSession.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void loginStoresTheAccountAndTellsTheScreens() throws Exception {
        ServerFixture.Logins logins = ServerFixture.login(session, "Anna.Bianchi@scuola.example", "Quaderno-2024");

        assertEquals(1, logins.count);
        assertTrue(logins.errors.isEmpty());
        Bookmark2 account = session.getAccount();
        assertEquals("Anna.Bianchi@scuola.example", account.getName());
        assertEquals("Anna Bianchi", account.getDescription());
        assertFalse(account.getDisplayTitle().isEmpty());
        assertTrue(account.matchesKey("Quaderno-2024"));
    }

    @Test
    public void schoolAccountCookieGivesASession() throws Exception {
        // What the school login page leaves in the web view: the user_cookie.
        URL page = new URL(System.getProperty("scuolabook.server")
                + "/login_oauth/?username=marco.rossi@scuola.example&password=Lavagna-77");
        String setCookie = ((HttpURLConnection) page.openConnection()).getHeaderField("Set-Cookie");
        String cookie = setCookie.substring("user_cookie=".length(), setCookie.indexOf(';'));
        ServerFixture.Logins logins = new ServerFixture.Logins();
        session.addSyncListener(logins);

        session.setCurrentUser(cookie);
        ServerFixture.await("login", () -> logins.count > 0 || !logins.errors.isEmpty());

        assertEquals(1, logins.count);
        assertEquals("marco.rossi@scuola.example", session.getAccount().getName());
    }

    @Test
    public void webStoreLinkOpensTheTokenPageInTheBrowser() throws Exception {
        ServerFixture.login(session, "anna.bianchi@scuola.example", "Quaderno-2024");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        session.refresh();
        ServerFixture.await("browser", () -> app.peekNextStartedActivity() != null);

        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(
                System.getProperty("scuolabook.server") + "/customer/logged/opensbn/token/ey"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        ServerFixture.Logins logins = ServerFixture.login(session, "anna.bianchi@scuola.example", "sbagliata");

        assertEquals(0, logins.count);
        assertEquals(Integer.valueOf(R.string.login_error_code_403), logins.errors.get(0));
        assertNull(session.getAccount());
    }

    @Test
    public void emptyFieldShowsTheInvalidParametersError() throws Exception {
        ServerFixture.Logins logins = ServerFixture.login(session, "anna.bianchi@scuola.example", "");

        assertEquals(0, logins.count);
        assertEquals(Integer.valueOf(R.string.login_error_code_400), logins.errors.get(0));
    }
}
