/*
 * Runs book downloads and passes download-queue events on to the registered PageListeners.
 * startDownload sends an already licensed and activated book straight to the listeners. When
 * online it starts a BookDownloadTask, and otherwise it sends a no-connection message. The running
 * task is kept in loadTask so cancelLoad can stop it. onBookLoaded enables and stores the licences
 * through BookSync, attaches metadata, notifies the listeners and clears loadTask.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.callback.BookStateListener;
import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.listener.PageListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.network.BookDownloadTask;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class DownloadPresenter extends BaseListener implements DownloadController, BookListener, BookStateListener {

	private DownloadService queue;
	private List<PageListener> listeners;
	private BookSync dataStore;
	private FileStore network;
	private MetadataController metadataController;
	/**
	 * Only the most recent task is held here; startDownload sets it, and it is cleared when a book
	 * loads or a load is cancelled.
	 */
	private BookDownloadTask loadTask;
	private AccountSession settings;

	@Inject
	public DownloadPresenter(Context context, BookSync dataStore, DownloadService queue, BookLibrary books, MetadataController metadataController,
							 AccountSession settings, CloudUploader cloudUploader, FileStore network) {
		this.dataStore = dataStore;
		this.queue = queue;
		this.metadataController = metadataController;
		this.network = network;
		this.settings = settings;
		listeners = new ArrayList<PageListener>();
		// Registers with the queue so its events reach this instance; nothing here ever
		// unregisters it.
		queue.addListener(this);
	}

	@Override
	public void onListLoaded(TaskList item) {

	}

	@Override
	public void onAssetsDownloaded(Section subject) {

	}

	@Override
	public void onBookLoaded(BookEntry file) {
		BookFile old = file.getOldLicence();
		BookFile newLicence = file.getCurrentLicence();
		newLicence.setCached(false);

		// For an sbi-source book with an old licence, the old one is re-enabled and both licences
		// are stored, the new one still with its earlier enabled flag.
		if (file.isSbiSource() && old != null) {
			old.setEnabled(true);
			dataStore.storeResource(old);
			dataStore.storeResource(newLicence);
		}
		// The current licence is then enabled and stored in every case.
		BookFile currentLicence = file.getCurrentLicence();
		currentLicence.setEnabled(true);
		dataStore.storeResource(currentLicence);

		notifyMetadataLoaded(file);
		// Cleared so that a later cancelLoad does nothing for this finished download.
		loadTask = null;
	}

	/**
	 * Listeners get the book with its sections and tasks attached, through the same onItemRemoved
	 * callback that startDownload uses for an already activated book.
	 */
	protected void notifyMetadataLoaded(BookEntry file) {
		BookEntry loaded = metadataController.attachMetadata(file);
		for (PageListener item : listeners) {
			item.onItemRemoved(loaded);
		}
	}

	@Override
	public void onDrawingDownloaded(DrawingAnnotation drawing) {

	}

	@Override
	public void onBookSelected(BookFile file) {
		file.setEnabled(true);
		file.setCached(false);
		ViewUtils.logEvent("", "downloaded metadata", "", "download url : " + file.getChecksum() + " resource: " + file.getTitle());
		dataStore.storeResource(file);
	}

	@Override
	public void onErrorMessage(String text) {

	}

	@Override
	public void addListener(PageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(PageListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onPageUpdated(BookEntry page, int textId) {
		// textId is a string resource id; its text becomes the reason passed to each listener.
		String reason = context.getResources().getString(textId);

		for (PageListener item : listeners) {
			item.onItemRenamed(page, reason);
		}
	}

	@Override
	public void onNameChanged(String textId) {
		for (PageListener item : listeners) {
			item.onNameChanged(textId);
		}
	}

	@Override
	public void onFinish() {

	}

	@Override
	public void onBookSaved(BookEntry note) {
		for (PageListener item : listeners) {
			item.onItemUpdated(note);
		}
	}

	@Override
	public void startDownload(BookEntry file) {
		// A licensed and activated book needs no download, so listeners get it at once, without
		// metadata being attached.
		if (file.isLicensed() && file.isActivated()) {
			for (PageListener item : listeners) {
				item.onItemRemoved(file);
			}
		} else if (hasConnection()) {
			BookDownloadTask task = new BookDownloadTask(this, queue, network, new Downloader(), settings);
			// Kept so cancelLoad can stop it.
			loadTask = task;
			task.start(file);
		} else {
			notifyNoConnection();
		}
	}

	private void notifyNoConnection() {
		for (PageListener listener : listeners) {
			// Both strings are loaded for each listener and joined with no separator; with no
			// listeners nothing is reported.
			String message = context.getResources().getString(R.string.connection_not_available);
			String reason = context.getResources().getString(R.string.download_message_no_connection);
			listener.onNameChanged(message + reason);
		}
	}

	@Override
	public void cancelLoad() {
		// Only an unfinished task is cancelled, with interruption allowed; a finished task keeps
		// its reference.
		if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onPageChanged(int page) {
		for (PageListener listener : listeners) {
			listener.onPageChanged(page);
		}
	}

}
