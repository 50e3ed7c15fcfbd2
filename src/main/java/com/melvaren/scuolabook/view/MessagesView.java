/*
 * Lists stored notifications in a ListView whose adapter is attached once by the constructor after
 * member injection; refresh reads the notifications from the database on each call and hands them
 * to that adapter.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.NotificationAdapter;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.NotificationDao;
import com.melvaren.scuolabook.listener.UrlListener;
import com.melvaren.scuolabook.model.ProductInfo;

import java.util.ArrayList;

import roboguice.RoboGuice;

public class MessagesView extends LinearLayout
implements UrlListener {
	
	private ListView listView;
	private NotificationAdapter adapter;
	@Inject private DatabaseAccess database;
	@Inject private AccountSession session;
	
	public MessagesView(Context context) {
		super(context);
		RoboGuice.getInjector(context).injectMembers(this);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.message, this, true);
		listView = (ListView) findViewById(R.id.notification_list_view);
		adapter = new NotificationAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * Shows the notifications of the logged-in user's last sync, none while logged out;
	 * HorizontalMenuView calls it each time its tab is chosen.
	 */
	public void refresh() {
		NotificationDao dao = new NotificationDao(database);
		// A fresh DAO is opened read-only for each refresh and closed once the result of findAll
		// has been handed to the adapter.
		dao.openReadable();
		// When no account is present an empty list is passed, which clears any notifications shown
		// earlier.
		adapter.setNotifications(session.hasAccount() ? dao.findAll() : new ArrayList<ProductInfo>());
		dao.close();
	}

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Link clicks are ignored here.
     */
    @Override
    public void onLinkClicked(String url) {}
}
