/*
 * Keeps one book's user data in step with the cloud. syncBook collects unsynced annotations,
 * bookmarks, drawings and quiz answers from four DAOs and uploads them as one delta request. The
 * reply comes back to onItemsCommitted, which in "all" mode rewrites the local rows for the book
 * held in currentItem. Drawings that have no local copy of the returned version are passed to the
 * DownloadService, and the result (lastUrl, lastVersion) is held until onFinish; if there are
 * none, LoginListeners get the result at once. Errors and messages from the download side reach
 * listeners as onQueryChanged.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.AnnotationDao;
import com.melvaren.scuolabook.database.BookmarkDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.ItemImageDao;
import com.melvaren.scuolabook.database.QuizAnswerDao;
import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.module.ServiceModule;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.CloudParser;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that syncs one book's annotations, bookmarks, drawings and quiz answers with the
 * cloud. syncBook uploads unsynced items, onItemsCommitted applies the server reply, and drawings
 * missing locally are downloaded before listeners get the result.
 */
@Singleton
public class CloudSyncManager extends BaseListener implements CloudSync, BookListener {

    private static final String TAG = "m";
    private AnnotationDao annotationDao;
    private BookmarkDao bookmarkDao;
    private ItemImageDao drawingDao;
    private QuizAnswerDao quizDao;
    private AccountSession session;
    private RequestBuilder requestBuilder;
    private CloudUploader uploadQueue;
    private List<LoginListener> listeners;
    private DownloadService downloader;
    /**
     * URL and version from the last parsed reply. They are kept in fields so that onFinish can
     * report them after the drawing downloads end.
     */
    private String lastUrl;
    private String lastVersion;
    /**
     * Book whose reply is expected. It is set in syncBook and read by onItemsCommitted and
     * isMissingLocally.
     */
    private BookEntry currentItem;
    private ServiceModule parserFactory;

    @Inject
    public CloudSyncManager(final Context context,
                            DatabaseAccess databaseAccess,
                            RequestBuilder requestBuilder,
                            DownloadService downloader,
                            AccountSession session,
                            CloudUploader uploadQueue,
                            ServiceModule parserFactory) {

        this.requestBuilder = requestBuilder;
        this.downloader = downloader;
        this.session = session;
        this.uploadQueue = uploadQueue;
        this.parserFactory = parserFactory;
        annotationDao = databaseAccess.getSyncDao();
        bookmarkDao = databaseAccess.getBookmarkDao();
        drawingDao = databaseAccess.getResourceDao();
        quizDao = databaseAccess.getChapterDao();
        listeners = new ArrayList<>();
        // Registering here is how onDrawingDownloaded and onFinish get called.
        downloader.addListener(this);
    }

    private void notifyListeners(String url, String version) {

        for (LoginListener listener : listeners) {

            listener.onResult(url, version);
        }
    }

    @Override
    public void onPageChanged(int position) {

    }

    @Override
    public void addListener(LoginListener listener) {

        // A listener that is already registered is not added again, so it gets each result once.
        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    @Override
    public void onListLoaded(TaskList result) {

    }

    @Override
    public void onAssetsDownloaded(Section section) {

    }

    @Override
    public void onDrawingDownloaded(DrawingAnnotation drawing) {

        // Each downloaded drawing is marked synced and stored as soon as it arrives, before the
        // whole batch completes.
        drawingDao.openReadable();
        drawing.setSynced(true);
        drawingDao.updateItem(drawing, true);
        drawingDao.close();
        Log.d(TAG, "onDrawingDownloaded " + drawing.getPage());
    }

    @Override
    public void onBookSelected(BookFile book) {

    }

    @Override
    public void onErrorMessage(String query) {

        // Download errors reach login listeners as a query change that carries the message text.
        for (LoginListener listener : listeners) {

            listener.onQueryChanged(query);
        }
    }

    @Override
    public void onItemsCommitted(String xml, Annotation annotation) {

        try {

            CloudParser parser = new CloudParser();
            parser.setListener(parserFactory.provideService());

            // If parsing fails, or any later step throws, control goes to the catch and listeners
            // get onCancel instead of a result.
            ParseResult result = parser.parseCloud(xml);
            lastUrl = result.getUrl();
            lastVersion = result.getVersion();
            // The loop fills three lists: annotations it saved, drawings it must fetch, and every
            // drawing in the reply.
            EntryList annotationsToSave = new EntryList();
            DrawingAnnotationList drawingsToDownload = new DrawingAnnotationList();
            DrawingAnnotationList drawingsToSave = new DrawingAnnotationList();
            // All four DAOs stay open through the loop and are closed together after it, whatever
            // the mode.
            annotationDao.openReadable();
            bookmarkDao.openReadable();
            drawingDao.openReadable();
            quizDao.openReadable();
            UserAccount account = session.getAccount();

            // currentItem is set only by syncBook, so a reply that arrives before any upload
            // writes nothing.
            if (result.getMode().equals("all") && currentItem != null) {

                // Bookmark rows for this account and book are cleared before the loop, and each
                // bookmark in the reply is inserted inside it.
                bookmarkDao.deleteBookmarksForBook(account, currentItem);
                for (Annotation item : result) {

                    // Every remote item is tagged UPDATE, tied to currentItem and marked synced
                    // before it is stored according to its type.
                    item.setAction(Annotation.Action.UPDATE);
                    item.setBook(currentItem);
                    item.setSynced(true);

                    switch (item.getType()) {

                        case ANNOTATION:

                            ScoreEntry remoteEntry = (ScoreEntry) item;
                            String label = remoteEntry.getLabel();

                            // A missing label, or the literal text null, is replaced before the
                            // entry is saved.
                            if (label == null || label.equals("null")) {

                                remoteEntry.setLabel("");
                            }
                            // The entry is saved with the book's owner and also collected, so
                            // deleteMissingForBook receives every annotation in the reply.
                            annotationDao.saveSynced(remoteEntry, currentItem, currentItem.getOwner());
                            annotationsToSave.add(remoteEntry);
                            break;
                        case QUIZ_ANSWER:

                            QuizAnswer remoteAnswer = (QuizAnswer) item;
                            quizDao.saveAnswer(remoteAnswer);
                            break;
                        case BOOKMARK:

                            Bookmark remoteBookmark = (Bookmark) item;
                            bookmarkDao.insertBookmark(remoteBookmark);
                            break;
                        case DRAWING:

                            DrawingAnnotation remoteDrawing = (DrawingAnnotation) item;
                            // Every drawing goes into drawingsToSave. Only those with no local
                            // copy at that page and version are also queued for download.
                            drawingsToSave.add(remoteDrawing);

                            if (isMissingLocally(remoteDrawing)) {

                                drawingsToDownload.add(remoteDrawing);
                            }
                            break;
                    }
                }
                // These calls run after the loop because they need the complete lists. With an
                // empty reply, both get empty lists.
                drawingDao.removeStale(drawingsToSave, currentItem);
                annotationDao.deleteMissingForBook(annotationsToSave, currentItem);
            }
            annotationDao.close();
            bookmarkDao.close();
            drawingDao.close();
            quizDao.close();

            // If anything must be fetched, the listeners wait for onFinish; otherwise they get the
            // result now. For example, a reply with two drawings, one already stored at the same
            // page and version, queues one download and holds back the result.
            if (!drawingsToDownload.isEmpty()) {

                downloader.downloadDrawings(drawingsToDownload);
            } else {

                notifyListeners(lastUrl, lastVersion);
            }
        } catch (Exception ex) {

            for (LoginListener listener : listeners) {

                listener.onCancel();
            }
        }
    }

    /**
     * Returns true when no local drawing for currentItem matches both page and version. A drawing
     * that the server returns at a new version is therefore fetched again.
     */
    private boolean isMissingLocally(DrawingAnnotation remoteDrawing) {

        return drawingDao.findByPageAndVersion(remoteDrawing.getPage(),
                remoteDrawing.getVersion(),
                currentItem) == null;
    }

    @Override
    public void removeListener(LoginListener listener) {

        if (listeners.contains(listener)) {

            listeners.remove(listener);
        }
    }

    @Override
    public void onNameChanged(String name) {

        // Name changes from the download side, such as the no-connection text, are passed on as
        // query changes.
        for (LoginListener listener : listeners) {

            listener.onQueryChanged(name);
        }
    }

    @Override
    public void onFinish() {

        // Releases the result that onItemsCommitted held back while drawings downloaded.
        notifyListeners(lastUrl, lastVersion);
        Log.d(TAG, "onDrawingsDownloadCompleted");
    }

    /**
     * Starts sync for one book. It needs sync enabled, an account and a connection.
     * Otherwise nothing is uploaded and listeners get the book's key and label as the result right
     * away.
     */
    @Override
    public void syncBook(BookEntry book) {

        Log.d(TAG, "saveCloudItemsNotSyncronized");
        if (ViewUtils.isSyncEnabled() && session.hasAccount() && session.isConnected()) {

            // Only the latest book is remembered, so a reply is applied to whichever book syncBook
            // was last called with.
            currentItem = book;
            List<Annotation> list = new ArrayList<>();
            // Each DAO is opened, read and closed in turn. This order sets the upload order:
            // annotations, bookmarks, drawings, then quiz answers.
            annotationDao.openWritable();
            list.addAll(annotationDao.findUnsynchronized(book));
            annotationDao.close();
            bookmarkDao.openWritable();
            list.addAll(bookmarkDao.listUnsynced(book));
            bookmarkDao.close();
            drawingDao.openWritable();
            list.addAll(drawingDao.findUnsynchronized(book));
            drawingDao.close();
            quizDao.openWritable();
            list.addAll(quizDao.getUnsyncedAnswers(book));
            quizDao.close();
            List<Annotation> uploadList = new ArrayList<>();

            for (Annotation annotation : list) {

                // Items at version 0 that are marked DELETE are left out. For example, with one
                // DELETE item at version 0 and two items at version 2, only the two are uploaded.
                if (annotation.getVersion() == 0 &&
                        annotation.getAction() == Annotation.Action.DELETE) {

                    continue;
                }
                uploadList.add(annotation);
            }
            // The request is built and queued even when uploadList is empty.
            String xml = requestBuilder.buildRequest(session.getAccount(), book, "delta", uploadList);
            // This object is the callback for the reply. Its onItemsCommitted never reads the
            // annotation argument, so null is passed.
            uploadQueue.upload(this, null, xml);
        } else {

            for (LoginListener listener : listeners) {

                // Listeners get the book's key and timestamp in place of a server URL and version.
                listener.onResult(book.getKey(), book.getTimestamp());
            }
        }
    }

    @Override
    public void onRequestFailed() {

        // A failed upload reaches listeners as the connection error text.
        Resources resources = context.getResources();
        for (LoginListener listener : listeners) {

            listener.onQueryChanged(resources.getString(R.string.internet_connection_error));
        }
    }
}
