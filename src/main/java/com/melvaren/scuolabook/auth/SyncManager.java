/*
 * sync checks the base class's connection state. If connected, it asks the cloud uploader for
 * products using the account's name and session id, passing itself as the callback; without a
 * connection, observers get the error text at once. onMessages parses a reply through the book
 * data source and rewrites the notification table, one row per product with its type, ref and
 * version. onRequestFailed sends the same error text as the offline case, to the same observer
 * list, which rejects duplicates.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.NotificationDao;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.listener.UrlListener;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.ProductInfo;
import com.melvaren.scuolabook.network2.CloudUploader;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Fetches the product list for the current account and stores its entries as the notification rows.
 * Observers only ever receive connection-error text.
 */
@Singleton
public class SyncManager extends BaseListener implements NotificationSync {
    private List<UrlListener> listeners;
    private AccountSession session;
    private NotificationDao dbWriter;
    private BookDataSource dataSource;
    private CloudUploader remoteService;

    @Inject
    public SyncManager(Context context, DatabaseAccess dao, AccountSession session, BookDataSource dataSource, CloudUploader remoteService) {
        this.session = session;
        this.dataSource = dataSource;
        this.remoteService = remoteService;
        listeners = new ArrayList<UrlListener>();
        dbWriter = new NotificationDao(dao);
    }

    /**
     * Every observer gets the one connection-error string through onLinkClicked, both from the
     * offline branch of sync and from onRequestFailed.
     */
    private void notifyListenersOfError() {
        Resources res = context.getResources();
        for(UrlListener listener : listeners) {
            listener.onLinkClicked(res.getString(R.string.internet_connection_error));
        }
    }

    @Override
    public void removeObserver(UrlListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void addObserver(UrlListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onMessages(String xml) {
        try {
            // The reply is parsed before the database is opened. A ParserConfigurationException
            // from readTopics therefore leaves the stored rows as they were and reaches no
            // observer.
            List<ProductInfo> items = dataSource.readTopics(xml);
            dbWriter.openReadable();
            // The latest reply replaces the stored notifications.
            dbWriter.deleteAll();
            // An empty product list leaves the table empty after the delete.
            for (ProductInfo item : items) {
                dbWriter.insertNotification(item.getType(), item.getRef(), item.getVersion());
                item.getType();
            }
            dbWriter.close();
        } catch (ParserConfigurationException e) {
        }
    }

    @Override
    public void sync() {
        if (super.hasConnection()) {
            final UserAccount account = session.getAccount();
            // When the uploader calls onTick, the same request is sent once more with no tick
            // listener.
            remoteService.requestProducts(this, account.getName(), account.getCurrentSessionId(), new TickListener() {
                @Override
                public void onTick() {
                    remoteService.requestProducts(SyncManager.this, account.getName(), account.getCurrentSessionId(), null);
                }
            });
        } else {
            notifyListenersOfError();
        }
    }

    @Override
    public void onRequestFailed() {
        notifyListenersOfError();
    }
}
