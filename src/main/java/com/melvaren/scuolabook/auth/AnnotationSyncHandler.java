package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.AnnotationDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.CloudParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Notes over AnnotationDao, on the pattern of LocalItemRepository: each stored change is sent
 * alone in a "single" commit when connected, and the reply updates the local note.
 */
@Singleton
public class AnnotationSyncHandler extends BaseListener implements AnnotationSync {

	private AnnotationDao database;
	private RequestBuilder serializer;
	private AccountSession settings;
	private List<LoginListener> listeners;
	private CloudUploader syncNotifier;
	private Resources resources;

	@Inject
	public AnnotationSyncHandler(Context context, DatabaseAccess dataAccess,
								 RequestBuilder serializer, AccountSession settings, CloudUploader cloudUploader) {
		this.serializer = serializer;
		this.settings = settings;
		this.syncNotifier = cloudUploader;
		database = dataAccess.getSyncDao();
		listeners = new ArrayList<>();
		resources = context.getResources();
	}

	private void commit(ScoreEntry annotation) {
		if (settings.isConnected()) {
			String serverRequest = serializer.buildSingleRequest(annotation);
			syncNotifier.upload(this, annotation, serverRequest);
		}
	}

	/**
	 * Stores the note unsynced and sends it. Returns null when hasAccount() is false.
	 */
	@Override
	public ScoreEntry saveAnnotation(ScoreEntry annotation) {
		ScoreEntry object = null;
		if (settings.hasAccount()) {
			annotation.setSynced(false);
			database.openReadable();
			object = database.save(annotation);
			database.close();
			if (object != null) {
				commit(object);
			}
		}
		return object;
	}

	/**
	 * A note the server already knows (position above 0) is sent as an UPDATE.
	 */
	@Override
	public ScoreEntry updateAnnotation(ScoreEntry annotation) {
		if (annotation.getVersion() > 0) {
			annotation.setAction(Annotation.Action.UPDATE);
		}
		return saveAnnotation(annotation);
	}

	/**
	 * As LocalItemRepository.delete: a note with a position above 0 is kept, marked DELETE and
	 * unsynced, and sent; any other note is deleted at once.
	 */
	@Override
	public boolean deleteAnnotation(ScoreEntry annotation) {
		if (settings.hasAccount()) {
			annotation.setAction(Annotation.Action.DELETE);
			annotation.setSynced(false);
			database.openReadable();
			if (annotation.getVersion() > 0) {
				database.updateById(annotation);
				commit(annotation);
			} else {
				database.deleteAnnotation(annotation);
			}
			database.close();
			return true;
		}
		return false;
	}

	@Override
	public ScoreEntry findAnnotation(long id) {
		ScoreEntry annotation = null;
		if (settings.hasAccount()) {
			database.openWritable();
			annotation = database.findById(id, settings.getAccount());
			database.close();
		}
		return annotation;
	}

	@Override
	public EntryList findAnnotations(int page, BookEntry book) {
		EntryList list = new EntryList();
		if (settings.hasAccount()) {
			database.openWritable();
			list = database.findByPage(page, book);
			database.close();
		}
		return list;
	}

	@Override
	public void addListener(LoginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(LoginListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only a "single" reply touches the database: a DELETE note is removed, otherwise the server's
	 * id and revision are copied in and the note is marked synced. Listeners get the result.
	 */
	@Override
	public void onItemsCommitted(String response, Annotation annotation) {
		try {
			ParseResult parseResult = new CloudParser().parseCloud(response);
			if (parseResult.getMessageType().equals("single")) {
				ScoreEntry note = (ScoreEntry) annotation;
				database.openReadable();
				if (note.getAction() == Annotation.Action.DELETE) {
					database.deleteAnnotation(note);
				} else if (!parseResult.isEmpty()) {
					ScoreEntry remote = (ScoreEntry) parseResult.get(0);
					note.setAnnotationId(remote.getAnnotationId());
					note.setVersion(remote.getVersion());
					note.setAction(Annotation.Action.UPDATE);
					note.setSynced(true);
					database.updateById(note);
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

	@Override
	public void onRequestFailed() {
		for (LoginListener listener : listeners) {
			listener.onQueryChanged(resources.getString(R.string.internet_connection_error));
		}
	}
}
