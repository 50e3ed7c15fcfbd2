package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.QuizAnswerDao;
import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.CloudParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Quiz answers over QuizAnswerDao, on the pattern of LocalItemRepository: each saved answer is
 * sent alone in a "single" commit when connected, and the reply marks it synced.
 */
@Singleton
public class QuizSyncHandler extends BaseListener implements AccountStore {

	private QuizAnswerDao database;
	private RequestBuilder serializer;
	private AccountSession settings;
	private List<LoginListener> listeners;
	private CloudUploader syncNotifier;
	private Resources resources;

	@Inject
	public QuizSyncHandler(Context context, DatabaseAccess dataAccess,
						   RequestBuilder serializer, AccountSession settings, CloudUploader cloudUploader) {
		this.serializer = serializer;
		this.settings = settings;
		this.syncNotifier = cloudUploader;
		database = dataAccess.getChapterDao();
		listeners = new ArrayList<>();
		resources = context.getResources();
	}

	/**
	 * Stores the answer unsynced (update, else insert) and sends it when connected. Returns null
	 * when hasAccount() is false.
	 */
	@Override
	public QuizAnswer saveAccount(QuizAnswer answer) {
		QuizAnswer object = null;
		if (settings.hasAccount()) {
			answer.setSynced(false);
			database.openReadable();
			object = database.saveAnswer(answer);
			database.close();
			if (settings.isConnected() && object != null) {
				String serverRequest = serializer.buildSingleRequest(object);
				syncNotifier.upload(this, object, serverRequest);
			}
		}
		return object;
	}

	@Override
	public QuizAnswer loadAccount(BookEntry book, String code) {
		QuizAnswer answer = null;
		if (settings.hasAccount()) {
			database.openWritable();
			answer = database.findAnswer(book, code);
			database.close();
		}
		return answer;
	}

	@Override
	public void addStateListener(LoginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Only a "single" reply with an item touches the database: the server's revision is copied in
	 * and the answer is marked synced. Listeners get the result.
	 */
	@Override
	public void onItemsCommitted(String response, Annotation annotation) {
		try {
			ParseResult parseResult = new CloudParser().parseCloud(response);
			if (parseResult.getMessageType().equals("single") && !parseResult.isEmpty()) {
				annotation.setVersion(parseResult.get(0).getVersion());
				annotation.setAction(Annotation.Action.UPDATE);
				annotation.setSynced(true);
				database.openReadable();
				database.updateAnswer((QuizAnswer) annotation);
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
