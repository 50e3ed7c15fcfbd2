package com.melvaren.scuolabook.network;

import com.google.inject.Inject;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

public class SyncManager {
    /* ********************** Attributes ********************** */
    @Inject
    private AccountSession session;
    @Inject
    private FileStore fileStore;
    private Downloader downloader;
    private Downloader.DownloadListener listener;
    private String userName;
    private Map<String, String> pending;
    private String currentKey;
    /* ********************** Constructors ******************** */
    public SyncManager(Downloader downloader, Downloader.DownloadListener listener) {
        RoboGuice.getInjector(ScuolabookApplication.getContext()).injectMembers(this);
        this.downloader = downloader;
        this.listener = listener;
        userName = session.getAccount().getName();
        pending = new HashMap<String, String>();
    }
    /* ********************** Private Methods ***************** */
    /**
     * Returns true if the file exists and matches given checksum.
     */
    private boolean isDownloaded(String checksum, String filePath) {
        return fileStore.isFile2(filePath) && fileStore.checkMd5(filePath, checksum);
    }
    /* ********************** Public Methods ****************** */
    public int pendingCount() {
        return pending.size();
    }
    /**
     * Enqueues the embedded file addressed by given url to be
     * downloaded asynchronously.
     * @param shelfId Shelf ID.
     * @param filename Embedded file name.
     * @param url Embedded file URL.
     * @param checksum Embedded file MD5 checksum.
     */
    public void enqueue(String shelfId, String filename, String url, String checksum) {
        if (checkAndSet(shelfId, filename, checksum)) {
            // Also check the file stored without a shelf id; if found, rename it and delete it
            String sourcePath = currentKey;
            if (checkAndSet("", filename, checksum)) {
                fileStore.renameFile(currentKey, sourcePath);
                fileStore.deleteFile(currentKey);
            }
        } else {
            pending.put(currentKey, url);
        }
    }

    /**
     * Check if a file has already been downloaded and stores its current path in currentKey
     */
    public boolean checkAndSet(String shelfId, String filename, String checksum) {
        currentKey = LocalFileStore.getAnnotationImagePath(userName, shelfId, filename);
        return isDownloaded(checksum, currentKey);
    }

    /**
     * Downloads all pending files.
     */
    public void flushPending() {
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            String filePath = entry.getKey();
            String url = entry.getValue();
            try {
                downloader.downloadFile(listener, url, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pending.clear();
    }
}
