/*
 * Downloads one book file in the background, either directly from the source the item already
 * carries or, in legacy mode, after asking the service for the download details, then checks it
 * against a stored digest and unpacks zip archives. doInBackground does not throw; it records an
 * error string resource, and in legacy mode the server error code, in fields. onPostExecute reads
 * those fields on the main thread and chooses between success, forced logout, device registration
 * with a retry, or a plain error. Downloader progress becomes a percentage for the TokenCallback,
 * and cancellation removes the partial file.
 */
package com.melvaren.scuolabook.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.callback.TokenCallback;
import com.melvaren.scuolabook.listener.ToggleListener;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Map;

import roboguice.RoboGuice;

public class FileDownloadTask extends AsyncTask<BookFile, Integer, BookFile> implements Downloader.DownloadListener {
	private static final String TAG = FileDownloadTask.class.toString();

    @Inject
	protected AccountSession session;

	private DownloadService api;

	private FileStore fileManager;

	private boolean legacyApi;

	/**
	 * The item being worked on; fetchFile and fetchFileFromApi read and update it, so
	 * doInBackground must set it before calling either.
	 */
	private BookFile currentItem;

    /**
     * Kept for the device registration retry in onPostExecute, which starts a new task with this
     * item.
     */
    private BookFile lastItem;

    private TokenCallback callback;

	/**
	 * String resource for the failure message; it is only meaningful when doInBackground returned
	 * null.
	 */
	private int errorResId;

	/**
	 * Server error code from the legacy service; it stays 0 on the direct path or when no code was
	 * sent, so onPostExecute then just reports errorResId.
	 */
	private int errorCode = 0;

	public FileDownloadTask(DownloadService api, FileStore fileManager, TokenCallback callback, boolean legacy) {
		// The session is field-injected here, since callers build the task with new.
		RoboGuice.getInjector(ScuolabookApplication.getContext()).injectMembers(this);
		this.api = api;
		this.fileManager = fileManager;
		this.legacyApi = legacy;
		this.callback = callback;
	}

	private File fetchFile() {
        Downloader downloader = new Downloader();
        // The item's getChecksum value is the download source and getFullPath the target; this
        // task receives the progress through onProgress.
        File downloadedFile = downloader.downloadFile(this, currentItem.getChecksum(), currentItem.getFullPath());
        return downloadedFile;
    }

	private File fetchFileFromApi() {
		Map<String, String> xmlValues = api.fetchSync(currentItem.getTitle());
		// A "code" key marks a failed reply. An "errorCode" of 7 is looked up as the string named
		// error_code_7, and getIdentifier gives 0 when no such string exists. A non-numeric code
		// makes Integer.valueOf throw, which doInBackground turns into error_code_500.
		if (xmlValues.containsKey("code")) {
            int resId;
            if (xmlValues.containsKey("errorCode")) {
                String code = xmlValues.get("errorCode");
                errorCode = Integer.valueOf(code);
                Context context = ScuolabookApplication.getContext();
                String key = String.format("error_code_%s", code);
                resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            } else {
                resId = R.string.error_code_500;
            }
            errorResId = resId;
            return null;
		}
		// The reply's downloadURL is stored with setChecksum, which fetchFile then reads back as
		// the download source; an "md5" value, when sent, goes into setUrl for the check in
		// doInBackground.
		currentItem.setChecksum(xmlValues.get("downloadURL"));
		currentItem.setActKey(xmlValues.get("activationKey"));
		currentItem.setAltKey(xmlValues.get("mimeType"));
        if (xmlValues.containsKey("md5"))
        	currentItem.setUrl(xmlValues.get("md5"));
		return fetchFile();
    }

    /**
     * Deletes the .part file that an interrupted download leaves beside the target path, then
     * reports the cancellation.
     */
    private void cleanupPartial() {
        fileManager.deleteFile(currentItem.getFullPath() + ".part");
        callback.onRequestCancelled();
    }

    @Override
	protected BookFile doInBackground(BookFile... items) {
        try {
        	File file;
			lastItem = currentItem = items[0];
            Log.d(TAG, "Loading: " + currentItem.getFileName());
			// Interroga il servizio sul file
            if (legacyApi)
                file = fetchFileFromApi();
            else
                file = fetchFile();
			// Ritorna errore per il messaggio
			if (file == null) return null;
            // Items that carry a digest in getUrl are checked. A true result from
            // ViewUtils.verifyMd5 deletes the file and fetches it once more, and a second true
            // result deletes it again and fails with file_corrupted.
            if (currentItem.getUrl() != null) {
                if (ViewUtils.verifyMd5(file, currentItem.getUrl())) {
                    file.delete();
                    if (legacyApi)
                        file = fetchFileFromApi();
                    else
                        file = fetchFile();
                    if (ViewUtils.verifyMd5(file, currentItem.getUrl())) {
                        file.delete();
                        errorResId = R.string.file_corrupted;
                        return null;
                    }
                }
            }
            // Only names ending in .zip are unpacked into the item's folder, and only after the
            // check above.
            if (ViewUtils.getFileExtension(currentItem.getFileName()).equals(".zip"))
            	fileManager.unzipFile(currentItem.getFullPath(), currentItem.getFolder());
			// Ritorna gli oggetti principali
			return currentItem;
		} catch (UnknownHostException e) {
            // An unresolved host means no connection, so it gets its own message; every other
            // exception maps to error_code_500.
            ViewUtils.handleException(e);
			errorResId = R.string.internet_connection_error;
			return null;
        } catch (Exception e) {
            ViewUtils.handleException(e);
			errorResId = R.string.error_code_500;
			return null;
		}
	}

    @Override
    public void onProgress(int max, float progress) {
        // Turns the byte count into a whole percentage, e.g. max 2000 and progress 500 publish 25;
        // publishProgress delivers it to onProgressUpdate on the main thread.
        publishProgress((int) (progress * 100 / max));
    }

    /**
     * An AsyncTask can be executed only once, so each file needs a new instance.
     */
    public void start(BookFile file) {
        execute(file);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    	callback.onProgress(progress[0]);
    }

	@Override
	protected void onPostExecute(BookFile result) {
        // Cancellation is checked before the result, so a cancelled download never reports
        // success.
        if (isCancelled()) {
            cleanupPartial();
        } else if (result == null) {
			// An invalid session or too many devices forces logout. Only MaxDevicesAllowed passes
			// error_code_412 to setLogoutReason; the other case passes null.
			if (errorCode == StoragePaths.ErrorCode.SessionNotValid.code || errorCode == StoragePaths.ErrorCode.MaxDevicesAllowed.code) {
                ScuolabookApplication.getInstance().setLogoutReason(errorCode == StoragePaths.ErrorCode.MaxDevicesAllowed.code ? R.string.error_code_412 : null);
                callback.onForceLogout();
            } else if (errorCode == StoragePaths.ErrorCode.DeviceNotRegistered.code) {
                // The listener is registered before session.registerDevice() so it sees its
                // outcome. An AsyncTask runs only once, so onOpen retries with a new task, while
                // onClose reports the original error. Both remove the listener so it fires once.
                session.addRegistrationListener(new ToggleListener() {
                    @Override
                    public void onOpen() {
                        FileDownloadTask task = new FileDownloadTask(api, fileManager, callback, legacyApi);
                        task.execute(lastItem);
                        session.removeRegistrationListener(this);
                    }

                    @Override
                    public void onClose() {
                        callback.onError(errorResId);
                        session.removeRegistrationListener(this);
                    }
                });
                session.registerDevice();
            } else {
            	callback.onError(errorResId);
			}
		} else {
            callback.onTokenReceived(result);
        }
	}

    @Override
    protected void onCancelled() {
        cleanupPartial();
    }
}
