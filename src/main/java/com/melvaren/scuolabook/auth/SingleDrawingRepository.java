/*
 * Stores and uploads one drawing at a time and loads the drawings shown for a page. saveDrawing
 * writes the drawing as unsynced and, when connected, uploads it alone with this object as the
 * callback. onItemsCommitted then copies the server's version onto that drawing and marks it
 * synced. loadDrawingsForPage reads one page, or two for a spread, and fills any gap with a new
 * unsaved drawing. Both methods depend on the session: without an account, nothing is stored or
 * loaded.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.ItemImageDao;
import com.melvaren.scuolabook.exception.ContentException;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.ParseResult;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.CloudParser;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

@Singleton
public class SingleDrawingRepository extends BaseListener implements DrawingRepository {

    private ItemImageDao drawingDao;
    private CloudUploader requestQueue;
    private AccountSession session;
    private RequestBuilder repository;
    private List<LoginListener> listeners;

    @Inject
    public SingleDrawingRepository(Context context,
                                   DatabaseAccess databaseAccess,
                                   RequestBuilder repository,
                                   AccountSession session,
                                   CloudUploader requestQueue) {

        this.repository = repository;
        this.session = session;
        this.requestQueue = requestQueue;
        drawingDao = databaseAccess.getResourceDao();
        listeners = new ArrayList<>();
    }

    @Override
    public void addListener(LoginListener listener) {

        if (!listeners.contains(listener)) {

            listeners.add(listener);
        }
    }

    @Override
    public void onItemsCommitted(String xml, Annotation annotation) {

        try {

            // Only a "single" reply touches the database, but listeners are told of every parsed
            // reply whatever its mode.
            ParseResult result = new CloudParser().parseCloud(xml);
            if (result.getMode().equals("single")) {

                drawingDao.openReadable();
                if (!result.isEmpty()) {

                    // Only the first returned item is read, and only for its version; the other
                    // fields of the local drawing are kept.
                    Annotation remoteDrawing = result.get(0);
                    // The cast expects the annotation argument to be a DrawingAnnotation, as
                    // saveDrawing passes to upload.
                    DrawingAnnotation localDrawing = (DrawingAnnotation) annotation;
                    localDrawing.setAction(Annotation.Action.UPDATE);
                    localDrawing.setSynced(true);
                    localDrawing.setVersion(remoteDrawing.getVersion());
                    drawingDao.updateItem(localDrawing, false);
                }
                drawingDao.close();
            }

            for (LoginListener listener : listeners) {
                listener.onResult(result.getUrl(), result.getVersion());
            }
        } catch (SAXException e) {

            // Parse errors are only printed, so listeners get no result for that reply.
            e.printStackTrace();
        } catch (ContentException e) {

            e.printStackTrace();
        }
    }

    @Override
    public DrawingAnnotation saveDrawing(DrawingAnnotation annotation) {

        // Stays null without an account, so the caller gets null and nothing is stored.
        DrawingAnnotation result = null;
        if (session.hasAccount()) {
            drawingDao.openReadable();
            // The drawing is marked unsynced before it is stored, and becomes synced only when the
            // reply reaches onItemsCommitted.
            annotation.setSynced(false);
            DrawingAnnotation saved = drawingDao.updateItem(annotation, true);
            drawingDao.close();

            // When offline, or when updateItem returns null, no request is sent and the stored
            // copy stays unsynced.
            if (session.isConnected() && saved != null) {

                String xml = repository.buildSingleRequest(saved);
                requestQueue.upload(this, saved, xml);
            }
            result = saved;
        }
        return result;
    }

    @Override
    public ArrayList<DrawingAnnotation> loadDrawingsForPage(int position, BookEntry currentItem) {

        ArrayList<DrawingAnnotation> result = new ArrayList<>();
        // isSpread chooses between two pages and one. compensate decides whether position is the
        // left page of the pair.
        boolean isSpread = ViewUtils.isSpread(context, position, currentItem.getNumberOfPages());
        boolean compensate = ViewUtils.isLeftPage(context, position, currentItem.getNumberOfPages());

        // Without an account the result is an empty list.
        if (session.hasAccount()) {
            drawingDao.openWritable();
            if (isSpread) {

                // With compensate, the pair is position and position + 1; without it, position - 1
                // and position. For example, position 4 gives pages 4 and 5, or pages 3 and 4.
                int start = compensate ? 0 : -1;
                DrawingAnnotation left = drawingDao.findByPage(position + start, currentItem);

                if (left == null) {

                    // A missing page gets a new drawing object, which is returned but not stored
                    // here.
                    left = new DrawingAnnotation(currentItem, position + start);
                }
                DrawingAnnotation right = drawingDao.findByPage(position + (compensate ? 1 : 0), currentItem);

                if (right == null) {

                    right = new DrawingAnnotation(currentItem, position + (compensate ? 1 : 0));
                }
                // The left page always comes before the right page in the list.
                result.add(left);
                result.add(right);
            } else {

                DrawingAnnotation single = drawingDao.findByPage(position, currentItem);
                if (single == null) {

                    single = new DrawingAnnotation(currentItem, position);
                }
                result.add(single);
            }
            drawingDao.close();
        }
        return result;
    }

    @Override
    public void onRequestFailed() {

        // A failed upload reaches listeners as the connection error text through onQueryChanged.
        Resources resources = context.getResources();
        for (LoginListener listener : listeners) {

            listener.onQueryChanged(resources.getString(R.string.internet_connection_error));
        }
    }
}
