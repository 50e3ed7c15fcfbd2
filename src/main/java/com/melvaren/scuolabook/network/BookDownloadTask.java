/*
 * Downloads a book's licence files in the background and verifies each against an MD5 value
 * returned by the API. When isSbiSource is true and an old licence exists, that licence is
 * downloaded first and unzipped into its folder; the current licence follows unless the task was
 * cancelled meanwhile. Each download resolves the resource through DownloadService, stores the
 * reply on the BookFile, saves the file at its full path and retries once after a failed check.
 * The BookStateListener receives percentages, the loaded book, a null book with an error string
 * id, or, on cancellation, the book after its .part files are deleted.
 */
package com.melvaren.scuolabook.network;

import android.os.AsyncTask;
import android.util.Log;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.callback.BookStateListener;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.http.auth.InvalidCredentialsException;

public class BookDownloadTask extends AsyncTask<BookEntry, Integer, BookEntry>
        implements Downloader.DownloadListener {
    /* ********************** Attributes ********************** */
    private BookStateListener listener;
    private DownloadService api;
    private FileStore fileManager;
    private Downloader downloader;
    private AccountSession session;
    /**
     * Set only by start; logging, cancelDownload and the MalformedURLException handler read this
     * field, so the task must be launched through start rather than execute.
     */
    private BookEntry book;
    /**
     * Set before doInBackground returns null and handed to onPageUpdated.
     */
    private int errorResId;
    private long downloadedBytes = 0;
    /**
     * Taken from the book's total size, so one percentage covers both licence files.
     */
    private long totalBytes = 0;
    /* ********************** Constructors ******************** */
    public BookDownloadTask(BookStateListener listener,
                            DownloadService api, FileStore fileManager, Downloader downloader, AccountSession session) {
        this.listener = listener;
        this.api = api;
        this.fileManager = fileManager;
        this.downloader = downloader;
        this.session = session;
    }
    /* ********************** Private Methods ***************** */
    private File downloadResource(BookFile resource) throws IOException, InvalidCredentialsException {
        // getTitle holds the address given to the API, not the file URL.
        String url = resource.getTitle();
        ViewUtils.logEvent(session.getAccount().getName(),"call berengario url "+url,book.getKey(),"start call");
        Map<String, String> jsonMap = api.fetchSync(url);
        // Any "code" entry in the reply is raised as InvalidCredentialsException, which
        // doInBackground maps to error_code_412.
        if(jsonMap.containsKey("code")){
            ViewUtils.logEvent(session.getAccount().getName(),"ERROR ON downloading", book.getKey(),"berengario stoppa "+jsonMap.toString());
            throw new InvalidCredentialsException("Maximum number of accounts reached");

        }
        // The reply goes into these setters as they stand: "downloadURL" is stored as the checksum
        // and read back by getChecksum as the download address, and "md5" is stored as the url
        // that downloadAndVerify reads with getUrl.
        resource.setChecksum((String) jsonMap.get("downloadURL"));
        resource.setActKey((String) jsonMap.get("activationKey"));
        resource.setAltKey((String) jsonMap.get("mimeType"));
        resource.setUrl((String) jsonMap.get("md5"));
        ViewUtils.logEvent(session.getAccount().getName(),"call download url "+resource.getChecksum(),book.getKey(),"start call");
        // This task is the listener, so the byte counts feed onProgress and the shared percentage.
        File file = downloader.downloadFile(this, resource.getChecksum(), resource.getFullPath());
        ViewUtils.logEvent(session.getAccount().getName(),"call download url "+resource.getChecksum(),book.getKey(),"end call");
        resource.setEnabled(true);
        // The resource is written back as the book's old licence when isPlus is true, otherwise as
        // its current licence.
        if (resource.isPlus()) {
            book.setOldLicence(resource);
        } else {
            book.setCurrentLicence(resource);
        }
        return file;
    }

    private void cancelDownload() {
        ViewUtils.logEvent(session.getAccount().getName(),"download cancelled",book.getKey(),"book ");
        // The old licence is optional, so its .part file is removed only when it exists; the
        // current licence is used unchecked.
        if (book.getOldLicence() != null) {
            removePartFileOf(book.getOldLicence());
        }
        removePartFileOf(book.getCurrentLicence());
        listener.onBookSaved(book);
    }
    // Delete given file if it exists.
    private void removePartFile(String filename) {
        // Only existing files are deleted, so a cancel before any download started does nothing
        // here.
        if (fileManager.isFile2(filename)) {
            fileManager.deleteFile(filename);
        }
    }


    // Download file of given resource and checks its integrity through MD5 checksum.
    private File downloadAndVerify(BookFile resource)
            throws IOException, NoSuchAlgorithmException, DataFormatException, InvalidCredentialsException {

        File file = downloadResource(resource);
        ViewUtils.logEvent(session.getAccount().getName(),"downloading "+resource.getChecksum(),book.getKey(),"book corrupted");
        // A null file is passed on without any checks.
        if (file == null) {
            return null;
        }
        // Verify MD5 checksum
        String originalMd5 = resource.getUrl();
        // A true result from ViewUtils.verifyMd5 deletes the file and downloads again; a second
        // true result deletes it and throws DataFormatException, reported as file_corrupted. The
        // retry queries the API afresh, so the second check uses the new md5. Without an md5, no
        // check runs.
        if (originalMd5 != null && ViewUtils.verifyMd5(file, originalMd5)) {
            // Delete corrupted file and retry
            file.delete();
            ViewUtils.logEvent(session.getAccount().getName(),"error md5",book.getKey(),"book corrupted");
            file = downloadResource(resource);
            if (ViewUtils.verifyMd5(file, resource.getUrl())) {
                // File corrupted again
                Log.d("rosetta", "CORRUPTED file " + file);
                file.delete();
                throw new DataFormatException("Corrupted file: " + resource.getFileName());
            }
        }
        ViewUtils.logEvent(session.getAccount().getName(),"download "+file.getAbsolutePath(),book.getKey(),"ok");
        return file;
    }


    // Remove part file associated with given book file.
    private void removePartFileOf(BookFile bookFile) {
        // A partial download sits at the final path plus ".part".
        removePartFile(bookFile.getFullPath() + ".part");
    }

    /* ********************** Overridden Methods ************** */
    @Override
    protected BookEntry doInBackground(BookEntry... params) {
        // Catch order matters: SocketTimeoutException, UnknownHostException and
        // MalformedURLException extend IOException and must precede its handler. They map to
        // internet_connection_error, error_code_500 and error_code_500; the final Exception
        // handler also gives error_code_500.
        try {
            // This local shadows the field; when start was used both refer to the same book.
            BookEntry book = params[0];
            ViewUtils.logEvent(session.getAccount().getName(),"start download",book.getKey(),"ok");

            BookFile oldLicence = book.getOldLicence();
            BookFile currentLicence = book.getCurrentLicence();
            totalBytes = book.getTotalSize();
            // The old licence is handled only for SBI-source books and always before the current
            // one, so its archive is unzipped into getFolder first.
            if(book.isSbiSource()) {
                if (oldLicence != null) {

                    ViewUtils.logEvent(session.getAccount().getName(), "start download plus ","" , oldLicence.getChecksum() + " resource URL " + oldLicence.getTitle());
                    downloadAndVerify(oldLicence);
                    ViewUtils.logEvent(session.getAccount().getName(), "end download plus ","" , "start unzipping");
                    fileManager.unzipFile(oldLicence.getFullPath(),oldLicence.getFolder());
                    ViewUtils.logEvent(session.getAccount().getName(), "end download plus ","" , "end unzip ok");
                }
            }
            // Get resources and download files
            if (!isCancelled()) {
                // Cancellation is checked only between the two files; a download already under way
                // is not interrupted by this method.
                ViewUtils.logEvent(session.getAccount().getName()," Start download book "+book.getStoragePath()+" "+currentLicence.getChecksum() + " "+ currentLicence.getTitle(), book.getKey(),"cancel download ");
                downloadAndVerify(currentLicence);
            }
            return book;
        } catch (InvalidCredentialsException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_412;
            return null;
        } catch(DataFormatException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.file_corrupted;
            return null;
        } catch (SocketTimeoutException | UnknownHostException ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.internet_connection_error;
            return null;
        } catch (MalformedURLException ex) {
            ViewUtils.handleException(ex);
            ViewUtils.logEvent(session.getAccount().getName(),"downloading book ",book.getKey(),ex.getMessage());
            errorResId = R.string.error_code_500;
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        } catch (Exception ex) {
            ViewUtils.handleException(ex);
            errorResId = R.string.error_code_500;
            return null;
        }
    }

    @Override
    public void onProgress(int max, float progress) {
        // Same accounting as in the asset update task: a finished file adds its size to
        // downloadedBytes, a partial one only adds its progress to the published value.
        if (max == progress) {
            downloadedBytes += progress;
            publishProgress((int) (downloadedBytes * 100 / (totalBytes)));
        } else {
            publishProgress((int) ((downloadedBytes + progress) * 100.0f / (totalBytes)));
        }
    }

    public void start(BookEntry book) {
        this.book = book;
        this.execute(book);


    }

    /**
     * The percentage reaches the view through onPageChanged.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Update loading progress in view
        listener.onPageChanged(values[0]);
    }

    @Override
    protected void onPostExecute(BookEntry book) {
        // A cancelled task is normally routed to onCancelled instead, which also runs
        // cancelDownload.
        if (isCancelled()) {
            cancelDownload();
        } else {
            // On error the listener gets a null book together with errorResId.
            if (book == null) { // Error
                listener.onPageUpdated(book, errorResId);
            } else {
                listener.onBookLoaded(book);
                ViewUtils.logEvent(session.getAccount().getName(),"end download", book.getKey(), "book ok");
            }
        }
    }

    @Override
    /*
     * Called when the background task is cancelled.
     */
    protected void onCancelled() {
        cancelDownload();
    }
}
