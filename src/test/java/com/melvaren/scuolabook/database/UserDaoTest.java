/*
 * Runs one local account through the user DAO taken straight from a DatabaseHelper. It covers
 * insert, lookup by name, a description update, the offline and logged flags, and getLoggedUser,
 * which follows the logged flag. An unknown name yields null.
 */
package com.melvaren.scuolabook.database;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    @Test
    public void userSavedFoundUpdatedAndLoggedOut() {
        UserDao dao = new DatabaseHelper(RuntimeEnvironment.getApplication(), new LocalFileStore()).getLookupDao();
        dao.openReadable();
        UserAccount saved = dao.insertUser(new UserAccount("anna", "Anna Bianchi", "pw", "", "SESSION"));
        // insertUser returns the account with its database id set, and an id above 0 shows the row
        // was written.
        assertTrue(saved.getId() > 0);

        UserAccount found = dao.findUser("anna");
        assertEquals("Anna Bianchi", found.getDescription());
        assertEquals("SESSION", found.getDefaultTitle());
        // the stored password hash is md5(password + salt), so it matches only the right password
        assertTrue(found.matchesKey("pw"));
        assertFalse(found.matchesKey("wrong"));
        // A newly inserted account reads back as logged in, which is why getLoggedUser finds it
        // below.
        assertTrue(found.isLoggedIn());

        found.setDescription("Anna B.");
        assertNotNull(dao.updateUser(found));
        assertEquals("Anna B.", dao.findUser("anna").getDescription());
        // The logged user is still "anna" after the update, so updateUser keeps the logged flag.
        assertEquals("anna", dao.getLoggedUser().getName());

        dao.setOffline(found, true);
        assertTrue(dao.findUser("anna").isOffline());
        dao.setLogged(found, false);
        // With the only logged account cleared, getLoggedUser gives null rather than another
        // account.
        assertNull(dao.getLoggedUser());
        assertNull(dao.findUser("nobody"));
        dao.close();
    }
}
