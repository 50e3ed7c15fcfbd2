/*
 * Fetches the bytes of every drawing annotation in a list in the background, from the address in
 * getTitle, and checks their MD5 hex against the value kept in getPath. A mismatch triggers one
 * refetch. An annotation that still fails, or whose fetch returns null, stops the run with a null
 * result. Each annotation that passes gets its bytes through setData and is published at once, so
 * the handler may receive some drawings before onDrawingsFailed.
 */
package com.melvaren.scuolabook.network;

import android.os.AsyncTask;
import android.util.Log;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.DrawingAnnotationList;
import com.melvaren.scuolabook.callback.ResponseHandler;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.IOException;
import java.net.MalformedURLException;

public class PageDownloadTask extends AsyncTask<DrawingAnnotationList, DrawingAnnotation, DrawingAnnotationList> {
    private static final String TAG = PageDownloadTask.class.getSimpleName();

    private ResponseHandler listener;
    /**
     * Assigned only inside fetchBytes when a fetch throws; onPostExecute reports it on a null
     * result.
     */
    private int errorResId;

    public PageDownloadTask(ResponseHandler listener) {
        this.listener = listener;
    }

    private boolean isCorrupted(DrawingAnnotation illustration, byte[] bytes) {
        String originalMd5 = illustration.getPath();
        String receivedMd5 = ViewUtils.md5Hex(bytes);
        // True when the hex digest of the received bytes differs from the stored value.
        return !receivedMd5.equals(originalMd5);
    }

    private byte[] fetchBytes(String url) {
        // Every exception is logged, recorded as error_code_500 and turned into a null result.
        try {
            Downloader downloader = new Downloader();
            return downloader.fetchBytes(url);
        } catch (MalformedURLException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        } catch (IOException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        } catch (Exception ex) {
            ViewUtils.handleException(ex);
            ex.printStackTrace();
            errorResId = R.string.error_code_500;
            return null;
        }
    }

    @Override
    protected DrawingAnnotationList doInBackground(DrawingAnnotationList... params) {
        DrawingAnnotationList result = params[0];
        for (DrawingAnnotation illustration : result) {
            byte[] bytes = fetchBytes(illustration.getTitle());
            if (isCorrupted(illustration, bytes)) {
                Log.d(TAG, "Bytes corrupted");
                bytes = fetchBytes(illustration.getTitle());
                if (isCorrupted(illustration, bytes)) {
                    // Two mismatches in a row discard the bytes, which ends the run below.
                    bytes = null;
                }
            }
            if (bytes == null) {
                // Returning here skips the remaining annotations; those already published keep
                // their data.
                return null;
            }
            illustration.setData(bytes);
            // Publishing per annotation lets the handler use each drawing before the whole list is
            // done.
            publishProgress(illustration);
        }
        return result;
    }

    public void start(DrawingAnnotationList illustrations) {
        this.execute(illustrations);
    }

    @Override
    protected void onProgressUpdate(DrawingAnnotation... values) {
        listener.onDrawingDownloaded(values[0]);
    }

    @Override
    protected void onPostExecute(DrawingAnnotationList illustrations) {
        if (illustrations == null) {
            listener.onDrawingsFailed(errorResId);
        } else {
            listener.onDrawingsDownloaded(illustrations);
        }
    }
}
