/*
 * Stores bookmarks through BookmarkDao and mirrors changes to the server. Every read and write is
 * skipped unless the session has an account, and each DAO call is wrapped in an open and a close.
 * When connected, inserts and pending deletes are uploaded through CloudUploader, with this
 * repository passed as the listener. onItemsCommitted parses the reply, finishes the local delete
 * or records the server's version, and passes the status to the LoginListeners.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.BookmarkDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.CloudParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

@Singleton
public class LocalItemRepository extends BaseListener implements ItemRepository {

	private BookmarkDao database;
	private RequestBuilder serializer;
	private AccountSession settings;
	private List<LoginListener> listeners;
	private CloudUploader syncNotifier;
	private Resources resources;

	@Inject
	public LocalItemRepository(Context context, DatabaseAccess dataAccess,
							   RequestBuilder serializer, AccountSession settings, CloudUploader cloudUploader) {
		this.serializer = serializer;
		this.settings = settings;
		this.syncNotifier = cloudUploader;
		// Only the bookmark DAO is kept from the DatabaseAccess.
		database = dataAccess.getBookmarkDao();
		listeners = new ArrayList<>();
		// Kept for the error text that onRequestFailed sends.
		resources = context.getResources();
	}

	/**
	 * Inserts only when hasAccount() holds and returns null otherwise. When also
	 * connected, the stored copy is sent to the server with this object as the callback.
	 */
	@Override
	public Bookmark insert(Bookmark bookmark) {
		Bookmark object = null;
		if (settings.hasAccount()) {
			database.openReadable();
			object = database.insertBookmark(bookmark);
			database.close();
			// A null result from the DAO is returned as it is, and nothing is uploaded.
			if (settings.isConnected() && object != null) {
				// The request is built from the bookmark the DAO returned, not from the argument.
				String serverRequest = serializer.buildSingleRequest(object);
				syncNotifier.upload(this, object, serverRequest);
			}
		}
		return object;
	}

	@Override
	public void addListener(LoginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void onItemsCommitted(String response, Annotation annotation) {
		try {
			CloudParser parser = new CloudParser();
			ParseResult parseResult = parser.parseCloud(response);
			String messageType = parseResult.getMessageType();
			// Only a reply of message type single changes the database; a reply of any other type
			// still reaches the listeners.
			if (messageType.equals("single")) {
				database.openReadable();
				// A confirmed delete removes the row; the cast expects the uploaded annotation to
				// be a Bookmark.
				if (annotation.getAction() == Annotation.Action.DELETE) {
					database.deleteBookmark((Bookmark) annotation);
				} else if (!parseResult.isEmpty()) {
					annotation.setVersion(parseResult.get(0).getVersion());
					annotation.setAction(Annotation.Action.UPDATE);
					annotation.setSynced(true);
					database.updateIfNewer((Bookmark) annotation);
				}
				database.close();
			}

			for (LoginListener item : listeners) {
				item.onResult(parseResult.getStatus(), parseResult.getDetails());
			}
		} catch (ContentException error) {
			error.printStackTrace();
		} catch (SAXException error) {
			error.printStackTrace();
		}
	}

	/**
	 * Returns false and changes nothing when hasAccount() is false. A bookmark with a
	 * position above 0 is kept, marked DELETE and unsynced, and sent to the server when connected.
	 * Any other bookmark is deleted at once.
	 */
	@Override
	public boolean delete(Bookmark bookmark) {
		if (settings.hasAccount()) {
			// The action and synced flag are set before the version check, so the caller's object
			// carries DELETE in both branches.
			bookmark.setAction(Annotation.Action.DELETE);
			bookmark.setSynced(false);
			database.openReadable();
			// With a version above 0 the row is kept as a pending delete; otherwise it is removed
			// at once and nothing is sent.
			if (bookmark.getVersion() > 0) {
				database.updateBookmarkById(bookmark);
				// When offline, the row stays unsynced with action DELETE.
				if (settings.isConnected()) {
					String serverRequest = serializer.buildSingleRequest(bookmark);
					syncNotifier.upload(this, bookmark, serverRequest);
				}
			} else {
				database.deleteBookmark(bookmark);
			}
			database.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when hasAccount() is false.
	 */
	@Override
	public Bookmark findItem(int position, BookEntry file) {
		Bookmark bookmark = null;
		if (settings.hasAccount()) {
			database.openWritable();
			bookmark = database.findDeletedBookmark(position, file);
			database.close();
		}
		return bookmark;
	}

	@Override
	public List<Bookmark> findItems(BookEntry file) {
		// Gives an empty list, never null, when hasAccount() is false.
		List<Bookmark> list = new ArrayList<>();
		if (settings.hasAccount()) {
			database.openWritable();
			list = database.findBookmarksForBook(file);
			database.close();
		}
		return list;
	}

	@Override
	public void onRequestFailed() {
		// Each listener gets the connection-error text through onQueryChanged.
		for (LoginListener listener : listeners) {
			String message = resources.getString(R.string.internet_connection_error);
			listener.onQueryChanged(message);
		}
	}

}
