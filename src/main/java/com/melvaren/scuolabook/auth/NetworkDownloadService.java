/*
 * Starts network tasks for book files, book assets, instrument manifests and drawings, and passes
 * their callbacks on to every registered BookListener. Each method that starts a task first checks
 * the connection; if there is none, listeners get a no-connection message through onNameChanged
 * instead. The three task fields hold the running task of each kind: the matching completion
 * callback clears it, and cancelTasks cancels any task not yet finished. URL fetches go through
 * the CloudUploader, and BookDataSource reads their XML replies into maps.
 */
package com.melvaren.scuolabook.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.activity.BaseActivity;
import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.network.BookAssetUpdateTask;
import com.melvaren.scuolabook.network.FileDownloadTask;
import com.melvaren.scuolabook.network.InstrumentsUpdateTask;
import com.melvaren.scuolabook.network.PageDownloadTask;
import com.melvaren.scuolabook.callback.FileReceiveListener;
import com.melvaren.scuolabook.callback.ManifestCallback;
import com.melvaren.scuolabook.callback.ResponseHandler;
import com.melvaren.scuolabook.callback.TokenCallback;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

@Singleton
public class NetworkDownloadService extends BaseListener implements DownloadService,
        TokenCallback,
        ResponseHandler,
        FileReceiveListener,
        ManifestCallback {

    /**
     * Registered listeners. Every callback below is forwarded to all of them.
     */
    private List<BookListener> listeners;
    private CloudUploader requestQueue;
    /**
     * Each task field is non-null only while a task of that kind may be running. Completion
     * callbacks and cancelTasks set it back to null.
     */
    private FileDownloadTask gdocDownloader;
    private BookAssetUpdateTask annotationDownloader;
    private InstrumentsUpdateTask quizDownloader;
    private BookDataSource xmlParser;
    private AccountSession session;
    private FileStore cacheHelper;

    @Inject
    public NetworkDownloadService(Context context,
                                  AccountSession session,
                                  BookDataSource xmlParser,
                                  CloudUploader requestQueue,
                                  FileStore cacheHelper) {

        this.session = session;
        this.xmlParser = xmlParser;
        this.requestQueue = requestQueue;
        this.cacheHelper = cacheHelper;
        listeners = new ArrayList<>();
    }

    private void startDownload(BookFile selected, boolean toast) {

        // A book that is already verified is skipped with no listener call at all.
        if (!selected.isVerified()) {

            try {

                checkNetwork();
                // This object is passed in both callback positions, and toast is handed on
                // unchanged.
                gdocDownloader = new FileDownloadTask(this, cacheHelper, this, toast);
                gdocDownloader.start(selected);
            } catch (NetworkErrorException e) {

                notifyNoConnection();
            }
        }
    }

    private void checkNetwork() throws NetworkErrorException {

        // Throwing here lets each caller send a missing connection to its own catch block.
        if (!hasConnection()) {

            throw new NetworkErrorException("Unavailable network");
        }
    }

    private void notifyNoConnection() {

        // Title and message are joined with no separator and sent as one onNameChanged call to
        // each listener.
        String title = context.getResources().getString(R.string.connection_not_available);
        String message = context.getResources().getString(R.string.download_message_no_connection);
        for (BookListener listener : listeners) {

            listener.onNameChanged(title + message);
        }
    }

    @Override
    public void cancelTasks() {

        // Only unfinished tasks are cancelled, and cancel(true) allows a running task to be
        // interrupted. A finished task keeps its reference until a new start replaces it.
        if (gdocDownloader != null && !gdocDownloader.getStatus().equals(AsyncTask.Status.FINISHED)) {

            gdocDownloader.cancel(true);
            gdocDownloader = null;
        }

        if (annotationDownloader != null && !annotationDownloader.getStatus().equals(AsyncTask.Status.FINISHED)) {

            annotationDownloader.cancel(true);
            annotationDownloader = null;
        }

        if (quizDownloader != null && !quizDownloader.getStatus().equals(AsyncTask.Status.FINISHED)) {

            quizDownloader.cancel(true);
            quizDownloader = null;
        }
    }

    @Override
    public void onProgress(int position) {

        // Progress positions reach listeners as page changes.
        for (BookListener listener : listeners) {

            listener.onPageChanged(position);
        }
    }

    @Override
    public void removeListener(BookListener listener) {

        if (listeners.contains(listener)) {

            listeners.remove(listener);
        }
    }

    @Override
    public void onManifestReceived(TaskList result) {

        for (BookListener listener : listeners) {

            listener.onListLoaded(result);
        }
        // The field is cleared after notifying, so cancelTasks no longer touches the finished
        // manifest task.
        quizDownloader = null;
    }

    @Override
    public void fetchInstruments(TaskList manifest, String url) {

        try {

            checkNetwork();
            // Each call replaces quizDownloader, so only the latest task can be cancelled.
            quizDownloader = new InstrumentsUpdateTask(session.getAccount(), url, this, cacheHelper, this);
            quizDownloader.start(manifest);
        } catch (NetworkErrorException e) {

            notifyNoConnection();
        }
    }

    @Override
    public void onFileReceived(Section section) {

        for (BookListener listener : listeners) {

            listener.onAssetsDownloaded(section);
        }
        annotationDownloader = null;
    }

    @Override
    public void downloadBookAssets(Section section, String requestedFileName) {

        try {

            checkNetwork();
            annotationDownloader = new BookAssetUpdateTask(this, cacheHelper, this, requestedFileName);
            annotationDownloader.start(section);
        } catch (NetworkErrorException e) {

            // The field is also cleared on failure, so cancelTasks finds nothing to cancel.
            annotationDownloader = null;
            notifyNoConnection();
        }
    }

    @Override
    public void onDrawingDownloaded(DrawingAnnotation drawing) {

        // Each drawing is forwarded as it arrives, and CloudSyncManager stores it as synced.
        for (BookListener listener : listeners) {

            listener.onDrawingDownloaded(drawing);
        }
    }

    @Override
    public void downloadDrawings(DrawingAnnotationList drawings) {

        try {

            // With no connection, no task starts and no onFinish follows; listeners get only the
            // no-connection message.
            checkNetwork();
            // The task is not stored. Completion arrives through onDrawingsDownloaded.
            new PageDownloadTask(this).start(drawings);
        } catch (NetworkErrorException e) {

            notifyNoConnection();
        }
    }

    @Override
    public void onTokenReceived(BookFile result) {

        for (BookListener listener : listeners) {

            listener.onBookSelected(result);
        }
        gdocDownloader = null;
    }

    @Override
    public void addListener(BookListener listener) {

        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    @Override
    public void onDrawingsDownloaded(DrawingAnnotationList drawings) {

        // The end of the whole batch is reported as onFinish. That is when CloudSyncManager
        // releases the result it held back.
        for (BookListener listener : listeners) {

            listener.onFinish();
        }
    }

    @Override
    public void downloadBook(BookFile selected) {

        // Downloads started through this public method always ask for the toast.
        startDownload(selected, true);
    }

    @Override
    public void onRequestCancelled() {

        for (BookListener listener : listeners) {

            listener.onRequestCancelled();
        }
    }

    /**
     * The error id is ignored. Every call is reported as no connection.
     */
    @Override
    public void onDrawingsFailed(int errorResId) {

        notifyNoConnection();
    }

    @Override
    public void onDownloadUrl(String reply) {

        try {

            // Only the downloadURL entry of the parsed map is sent, so listeners get null if that
            // key is absent. A ParserConfigurationException is swallowed, and no listener is
            // notified.
            Map<String, String> map = xmlParser.readQuizInfo(reply);
            for (BookListener listener : listeners) {

                listener.onDownloadUrl(map.get("downloadURL"));
            }
        } catch (ParserConfigurationException ignored) {
        }
    }

    @Override
    public void fetchAsync(String url) {

        try {

            checkNetwork();
            // Appends the app version as a query parameter. For example, "/quiz" becomes
            // "/quiz?&version=V", and "/quiz?id=3" becomes "/quiz?id=3&&version=V".
            final String fullUrl = url + (url.contains("?") ? "&" : "?") + "&version=" + ViewUtils.getAppVersion();
            // The TickListener resends the same request with a null TickListener, so this callback
            // can cause at most one repeat.
            requestQueue.requestFileResources(this, fullUrl, session.getAccount().getCurrentSessionId(), session.getUserEmail(), new TickListener() {

                @Override
                public void onTick() {

                    requestQueue.requestFileResources(NetworkDownloadService.this,
                            fullUrl,
                            session.getAccount().getCurrentSessionId(),
                            session.getUserEmail(),
                            null);
                }
            });
        } catch (NetworkErrorException e) {

            notifyNoConnection();
        }
    }

    @Override
    public Map<String, String> fetchSync(String url) {

        try {

            checkNetwork();
            // Builds the URL the same way as fetchAsync.
            final String fullUrl = url + (url.contains("?") ? "&" : "?") + "&version=" + ViewUtils.getAppVersion();
            final UserAccount account = session.getAccount();
            // Waits for the response string, which is logged with the account name and then
            // parsed.
            String response = requestQueue.fetchFileResources(
                    fullUrl,
                    account.getCurrentSessionId(),
                    session.getUserEmail(), new TickListener() {

                        @Override
                        public void onTick() {

                            requestQueue.fetchFileResources(fullUrl,
                                    account.getName(),
                                    session.getUserEmail(),
                                    null);
                        }
                    });

            ViewUtils.logEvent(session.getAccount().getName(), "called url " + fullUrl, "", "response : " + response);
            return xmlParser.readQuizInfo(response);
        } catch (NetworkErrorException | ParserConfigurationException e) {

            ViewUtils.handleException(e);
            notifyNoConnection();
            return new HashMap<>();
        }
    }

    @Override
    public void onError(int code) {

        // code is a string resource id. The resolved text goes out through onErrorMessage.
        String error = context.getResources().getString(code);
        for (BookListener listener : listeners) {

            listener.onErrorMessage(error);
        }
    }

    @Override
    public void onForceLogout() {

        // Forced logout is passed to whichever activity is current. If there is none, the call
        // does nothing.
        BaseActivity activity = ScuolabookApplication.getInstance().getCurrentActivity();
        if (activity != null) {

            activity.onForceLogout();
        }
    }

    @Override
    public void onRequestFailed() {

        // A failed request is reported to listeners as the internet-connection error text through
        // onNameChanged.
        Resources resources = context.getResources();
        for (BookListener listener : listeners) {

            listener.onNameChanged(resources.getString(R.string.internet_connection_error));
        }
    }
}
