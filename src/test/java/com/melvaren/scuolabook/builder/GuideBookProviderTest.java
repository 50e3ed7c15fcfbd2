/*
 * Checks that the guide book provider copies the bundled manual and its cover into the guide
 * folder. It also checks that it stores the guide book in the database only once and returns it as
 * licensed and complete. The provider and the DAO share one helper and store, so the row it writes
 * is visible to the book DAO.
 */
package com.melvaren.scuolabook.builder;

import static org.junit.Assert.*;

import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseHelper;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideBookProviderTest {

    @Test
    public void guideIsCopiedStoredOnceAndLicensed() {
        LocalFileStore store = new LocalFileStore();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), store);
        GuideBookProvider provider = new GuideBookProvider(db, store);

        // The first call copies manuale.pdf and guida_cover.png into StoragePaths.guideDir.
        BookEntry guide = provider.getGuideBook(RuntimeEnvironment.getApplication());
        assertTrue(store.isFile2(StoragePaths.guideDir + "manuale.pdf"));
        assertTrue(store.isFile2(StoragePaths.guideDir + "guida_cover.png"));

        // A second call must find the stored book rather than insert another, so both calls return
        // the same id.
        BookEntry again = provider.getGuideBook(RuntimeEnvironment.getApplication());
        assertEquals(guide.getId(), again.getId());
        assertEquals(StoragePaths.guideDir + "manuale.pdf", again.getCurrentLicence().getFullPath());
        assertTrue(again.isLicensed());
        assertTrue(again.isComplete());

        BookDao books = db.getBookDao();
        books.openWritable();
        // The guide is stored under the ref "guide".
        assertNotNull(books.findByRef("guide"));
        books.close();
    }
}
