package com.melvaren.scuolabook.network;

import android.os.AsyncTask;

import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.parse.CloudParser;

public class SyncTask extends AsyncTask<Void, Void, Void>
        implements Downloader.DownloadListener, CloudParser.CloudListener {
    /* ********************** Attributes ********************** */
    private SyncManager syncManager;
    /* ********************** Public Methods ****************** */
    public SyncTask() {
        Downloader downloader = new Downloader();
        syncManager = new SyncManager(downloader, this);
    }
    /* ********************** Overridden Methods ************** */
    @Override
    /**
     * Downloads all pending files.
     */
    protected Void doInBackground(Void... params) {
        syncManager.flushPending();
        return null;
    }
    @Override
    /**
     * Starts downloading the queued files, if any.
     */
    public void onFinished() {
        if (syncManager.pendingCount() > 0) {
            this.execute();
        }
    }
    @Override
    /**
     * Undefined.
     */
    public void onProgress(int max, float progress) {
        // Undefined
    }
    /**
     * Queues the embedded file addressed by given url.
     * @param shelfId Shelf ID.
     * @param filename Embedded file name.
     * @param url Embedded file URL.
     * @param checksum Embedded file MD5 checksum.
     */
    @Override
    public void onEmbeddedFile(String shelfId, String filename, String url, String checksum) {
        syncManager.enqueue(shelfId, filename, url, checksum);
    }

}
