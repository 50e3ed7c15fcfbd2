package com.melvaren.scuolabook.storage;

import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.network2.CloudUploader;

/**
 * This class is used as the synchronizer of book files.
 *
 * The synchronizer uses {@link AccountSession} to get the account information,
 * {@link FileStore} to access the local file system, and {@link CloudUploader}
 * to download files from the remote service when needed.
 */
public class BookSynchronizer {
    /**
     * Set by synchronize and read by every helper, so one synchronize must finish before another
     * starts on this instance.
     */
    private BookEntry book;

    private AccountSession session;
    private FileStore fileStore;
    private BookLibrary xmlParser;
    private CloudUploader downloader;

    /**
     * The synchronization file type used to define the single file to get information about (from local or cloud)
     */
    private enum SyncFileType {
        SPINE,
        ITEMS,
        ASSETS,
        INSTRUMENTS,
        BLOCKS
    }

    public BookSynchronizer(BookLibrary xmlParser, AccountSession session, CloudUploader downloader,
                            FileStore fileStore) {

        this.xmlParser = xmlParser;
        this.session = session;
        this.downloader = downloader;
        this.fileStore = fileStore;
    }

    /**
     * Request the synchronization of a single file with the cloud service.
     */

    private void syncFile(BookEntry localEntry, String fileName, SyncFileType type) {
        // The name is appended directly, so getStoragePath() has to end with a separator.
        String path = book.getStoragePath() + fileName;

        // Downloads when the file is missing, or when localEntry has a higher counter for this
        // type.
        if (!fileStore.isFile2(path) || needsUpdate(localEntry, type)) {
            downloadFile(path, book.getKey(), type);
        }
    }

    /**
     * Request the synchronization of a single file with the cloud service.
     *
     * @param fallbackName a file name used instead when the existing local file is outdated.
     */

    private void syncFileWithFallback(BookEntry localEntry, String fileName, String fallbackName, SyncFileType type) {
        String path = book.getStoragePath() + fileName;
        // A missing file always triggers a download under the original name.
        boolean updateNeeded = !fileStore.isFile2(path);

        // Only INSTRUMENTS and ASSETS are checked against localEntry; for any other type an
        // existing file is left alone.
        if (type == SyncFileType.INSTRUMENTS) {
            if (!updateNeeded && localEntry != null && book.getInstrumentsVersion() < localEntry.getInstrumentsVersion()) {
                // Newer content goes to the fallback name and the existing file is kept, e.g. book
                // assets version 2 and local assets version 3 on ASSETS writes assets_new.xml.
                fileName = fallbackName;
                updateNeeded = true;
            }
        } else if (type == SyncFileType.ASSETS) {
            if (!updateNeeded && localEntry != null && book.getAssetsVersion() < localEntry.getAssetsVersion()) {
                fileName = fallbackName;
                updateNeeded = true;
            }
        }

        if (updateNeeded) {
            // syncFile repeats the check on the chosen name; for the fallback the same comparison
            // still holds, so it downloads.
            syncFile(localEntry, fileName, type);
        }
    }

    /**
     * Downloads the content of the given file type and stores it at {@code path}.
     */
    private void downloadFile(String path, String bookId, SyncFileType type) {

        UserAccount account = session.getAccount();
        String content = "";

        // Each case keeps the first call's content; the TickListener repeats the same request with
        // a null listener and its result is dropped.
        switch (type) {
            case SPINE:
                content = downloader.fetchSpine(account.getName(), account.getCurrentSessionId(),
                        session.getUserEmail(), bookId, new TickListener() {
                            @Override
                            public void onTick() {
                                downloader.fetchSpine(account.getName(), account.getCurrentSessionId(),
                                        session.getUserEmail(), bookId, null);
                            }
                        });
                break;
            case ITEMS:
                content = downloader.fetchItems(account.getName(), account.getCurrentSessionId(),
                        session.getUserEmail(), bookId, new TickListener() {
                            @Override
                            public void onTick() {
                                downloader.fetchItems(account.getName(), account.getCurrentSessionId(),
                                        session.getUserEmail(), bookId, null);
                            }
                        });
                break;
            case ASSETS:
                content = downloader.fetchAssets(account.getName(), account.getCurrentSessionId(),
                        session.getUserEmail(), bookId, new TickListener() {
                            @Override
                            public void onTick() {
                                downloader.fetchAssets(account.getName(), account.getCurrentSessionId(),
                                        session.getUserEmail(), bookId, null);
                            }
                        });
                break;
            case INSTRUMENTS:
                content = downloader.fetchInstruments(account.getName(), account.getCurrentSessionId(),
                        session.getUserEmail(), bookId, new TickListener() {
                            @Override
                            public void onTick() {
                                downloader.fetchInstruments(account.getName(), account.getCurrentSessionId(),
                                        session.getUserEmail(), bookId, null);
                            }
                        });
                break;
            case BLOCKS:
                content = downloader.fetchBlocks(account.getName(), account.getCurrentSessionId(),
                        session.getUserEmail(), bookId, new TickListener() {
                            @Override
                            public void onTick() {
                                downloader.fetchBlocks(account.getName(), account.getCurrentSessionId(),
                                        session.getUserEmail(), bookId, null);
                            }
                        });
                break;
        }
        // A null response is written as an empty file, which then exists and is no longer fetched
        // for being missing.
        if (content == null) {
            content = "";
        }

        fileStore.writeText(path, content);
    }

    /**
     * Whether {@code localEntry} holds a newer version of the given file type than the current book.
     */
    private boolean needsUpdate(BookEntry localEntry, SyncFileType type) {
        boolean result = false;
        // Without a loaded local entry nothing counts as outdated, so only missing files are
        // downloaded.
        if(localEntry == null) {
            return result;
        }
        // Each type has its own counter; equal values mean up to date, and only a strictly higher
        // local value triggers a download.
        switch (type) {
            case SPINE:
                result = book.getSpineVersion() < localEntry.getSpineVersion();
                break;
            case ITEMS:
                result = book.getItemsVersion() < localEntry.getItemsVersion();
                break;
            case ASSETS:
                result = book.getAssetsVersion() < localEntry.getAssetsVersion();
                break;
            case INSTRUMENTS:
                result = book.getInstrumentsVersion() < localEntry.getInstrumentsVersion();
                break;
            case BLOCKS:
                result = book.getBlocksVersion() < localEntry.getBlocksVersion();
                break;
            default:
                throw new UnsupportedOperationException("Undefined type: " + type);
        }
        return result;
    }

    /**
     * Checks if the book files have changed with a new version on the cloud. When new versions are
     * found, the files are downloaded again.
     * @param entry - the book entry.
     */
    public BookEntry synchronize(BookEntry entry) {
        this.book = entry;
        try {
            BookEntry localEntry = xmlParser.findMatchingBook(entry);
            // Fixed order: spine, items and blocks first, then the two files that may use a
            // fallback name.
            syncFile(localEntry, "spine.xml", SyncFileType.SPINE);
            syncFile(localEntry, "items.xml", SyncFileType.ITEMS);
            syncFile(localEntry, "blocks.xml", SyncFileType.BLOCKS);
            syncFileWithFallback(localEntry, "assets.xml", "assets_new.xml",
                    SyncFileType.ASSETS);
            syncFileWithFallback(localEntry, "instruments.xml", "instruments_new.xml",
                    SyncFileType.INSTRUMENTS);
            // Records localEntry's five counters for entry once all files were handled.
            xmlParser.saveProgress(entry, localEntry.getSpineVersion(), localEntry.getAssetsVersion(),
                    localEntry.getItemsVersion(), localEntry.getInstrumentsVersion(), localEntry.getBlocksVersion());
        } catch (Exception ex) {
            // Any failure is only logged; the remaining files and the state update are skipped.
            ViewUtils.handleException(ex);
        }
        // The argument itself is returned whether or not synchronization succeeded.
        return entry;
    }

}
