package com.melvaren.scuolabook.network2;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.BaseListener;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.listener.StateListener;
import com.melvaren.scuolabook.model.Bookmark2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreClientTest {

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
    public void sessionPollWithAnInvalidSessionForcesLogout() throws Exception {
        ServerFixture.Logins logins = ServerFixture.login(session, ServerFixture.USER, ServerFixture.PASSWORD);
        final int[] active = {0};
        session.addUpdateListener(new StateListener() {
            @Override
            public void onEnable() {
                active[0]++;
            }

            @Override
            public void onDisable() {
            }
        });
        session.clearSession();
        ServerFixture.await("active session", () -> active[0] > 0);
        assertEquals(0, logins.forcedLogouts);

        session.getAccount().setCustomTitle("sessione-scaduta");
        session.clearSession();
        ServerFixture.await("forced logout", () -> logins.forcedLogouts > 0);

        assertEquals(1, logins.forcedLogouts);
        assertEquals(ScuolabookApplication.getInstance().getString(R.string.session_not_valid),
                ScuolabookApplication.getInstance().getSessionId());
    }

    @Test
    public void deviceBeyondTheLimitForcesLogoutWith412() throws Exception {
        ServerFixture.Logins logins = ServerFixture.login(session, "marco.rossi@scuola.example", "Lavagna-77");
        Bookmark2 account = session.getAccount();
        CloudUploader client = ServerFixture.injector().getInstance(CloudUploader.class);
        final boolean[] registered = {false};
        client.resetRemote(new BaseListener() {
            @Override
            public void onMove(String response) {
                registered[0] = response.contains("true");
            }
        }, account.getName(), account.getDisplayTitle(), "altro-dispositivo");
        ServerFixture.await("other device", () -> registered[0]);

        session.reset();
        ServerFixture.await("forced logout", () -> logins.forcedLogouts > 0);

        assertEquals(ScuolabookApplication.getInstance().getString(R.string.error_code_412),
                ScuolabookApplication.getInstance().getSessionId());
    }
}
