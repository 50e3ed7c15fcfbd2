/*
 * Uploads the annotations from an older local database and removes books from it. When
 * BookChangeDao accepts the FileStore, doInBackground goes through every user and book and gathers
 * bookmarks, images and notes together with their deleted counterparts. It sends them as a delta
 * XML request to the commit endpoint and may drop the local book depending on the reply. The
 * result is always true, and the listener hears that the sync completed whether or not anything
 * was converted or sent.
 */
package com.melvaren.scuolabook.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.melvaren.scuolabook.auth.BookDataSource;
import com.melvaren.scuolabook.auth.RequestBuilder;
import com.melvaren.scuolabook.callback.SyncCompletionListener;
import com.melvaren.scuolabook.database.BookChangeDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.network2.StoreClient;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

import roboguice.RoboGuice;

public class OldDatabaseConvertTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = OldDatabaseConvertTask.class.getSimpleName();

    @Inject
	private DatabaseAccess database;

    @Inject
	private RequestBuilder syncService;

	private SyncCompletionListener callback;

    @Inject
	private BookDataSource storage;

    @Inject
	private FileStore fileManager;

	private BookChangeDao localDatabase;

	public OldDatabaseConvertTask(Context context, SyncCompletionListener callback) {
        // Members must be injected before BookChangeDao is built, because it takes database.
        RoboGuice.getInjector(context).injectMembers(this);
		// The old database file is found in the databases directory beside the app's files
		// directory.
		String path = context.getFilesDir().getParentFile().getPath() + "/databases/SCUOLABOOK";
		localDatabase = new BookChangeDao(database, path);
		this.callback = callback;
	}

    /**
     * POSTs the XML to the commit endpoint and returns the reply body; any URI or I/O failure is
     * printed and gives an empty string, which doInBackground treats as no reply.
     */
    private String sendCommit(String request) {
        String target = StoreClient.server("https://app.reader.example/cloud/public/distributors/default/auto/commit");
        URI uri;
        try {
            uri = new URI(target);
            Downloader downloader = new Downloader();
            return downloader.sendRequest(uri, Downloader.HttpMethod.POST, request);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

	@Override
	protected Boolean doInBackground(String... params) {
		// accepts decides whether there is old data to convert; when it refuses, nothing is opened
		// and the task only reports completion.
		if (localDatabase.accepts(fileManager)) {
            Log.i(TAG, "Converting old database");
			localDatabase.open();
            try {
				for (String userName: localDatabase.getUserNames()) {
					for (String bookId: localDatabase.getBookIds(userName)) {
						// Deleted items go in with the live ones, so the delta carries removals as
						// well as additions.
						List<Annotation> annotations = new ArrayList<>();
						annotations.addAll(localDatabase.getBookmarks(userName, bookId));
						annotations.addAll(localDatabase.getDeletedBookmarks(userName, bookId));
						annotations.addAll(localDatabase.getImages(userName, bookId));
						annotations.addAll(localDatabase.getDeletedImages(userName, bookId));
						annotations.addAll(localDatabase.getNotes(userName, bookId));
						annotations.addAll(localDatabase.getDeletedNotes(userName, bookId));
						String response = sendCommit(syncService.buildXmlRequest(userName, bookId, "delta", annotations));
						// The book is deleted locally when the storage does not recognise the
						// commit response as a book; no response (a failed send) keeps it.
						if (!TextUtils.isEmpty(response) && !storage.hasBook(response)) {
							localDatabase.deleteBook(userName, bookId);
						}
					}
				}
				localDatabase.close();
			} catch (Exception e) {
			}
		}
		// Failures inside the loop end in the empty catch above, so the result is true in every
		// case.
		return new Boolean(true);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onOldDataSynchronizationCompleted();
	}
}
