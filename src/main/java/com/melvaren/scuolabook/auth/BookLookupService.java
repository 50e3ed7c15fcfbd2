/*
 * Runs annotation queries for the signed-in account. Each lookup checks the session for an
 * account, opens the annotation DAO, asks it to group matches by date or by book, and closes it
 * again. Without an account both lookups return null. The selected index is plain in-memory state
 * that neither lookup reads.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.database.AnnotationDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DirectionMap;
import com.melvaren.scuolabook.model.SectionMap;

@Singleton
public class BookLookupService extends BaseListener implements BookLookup {
    private int selectedIndex;
    private AccountSession session;
    private AnnotationDao repository;

    @Inject
    public BookLookupService(Context context, DatabaseAccess dao, AccountSession session) {
        this.session = session;
        repository = dao.getSyncDao();
        // Starts at 1 rather than 0, and only setSelectedIndex changes it afterwards.
        selectedIndex = 1;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    @Override
    public DirectionMap findMetadata(String query) {
        DirectionMap items = null;
        if (session.hasAccount()) {
            UserAccount account = session.getAccount();
            // The DAO is opened and closed around every single query, so no connection stays open
            // between calls.
            repository.openWritable();
            items = repository.groupByDate(account, query);
            repository.close();
        }
        return items;
    }

    @Override
    public SectionMap findEntry(String query) {
        SectionMap entry = null;
        if (session.hasAccount()) {
            UserAccount account = session.getAccount();
            repository.openWritable();
            entry = repository.groupByBook(account, query);
            repository.close();
        }
        return entry;
    }
}
