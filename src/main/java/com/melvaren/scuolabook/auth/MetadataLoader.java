/*
 * Fills a BookEntry with the sections and task list read from its storage path. When the network
 * is available, startLoad runs an UnzipTask and hands it this loader; otherwise it calls
 * onItemRead directly. onItemRead attaches metadata only for an sbi-source book in a session with
 * an account, then passes the book to every ItemClickListener.
 */
package com.melvaren.scuolabook.auth;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.builder.ContentLoader;
import com.melvaren.scuolabook.callback.ItemReadListener;
import com.melvaren.scuolabook.listener.ItemClickListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.SectionList;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.network.UnzipTask;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.builder.InstrumentsLoader;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class MetadataLoader extends BaseListener implements MetadataController, ItemReadListener {

	private BookLibrary storage;
	private AccountSession settings;
	private List<ItemClickListener> listeners;
	private CloudUploader metadataSource;
	private FileStore fileStore;

	@Inject
	public MetadataLoader(Context context, BookLibrary storage,
						  AccountSession settings, CloudUploader metadataSource, FileStore fileStore) {
		this.storage = storage;
		this.settings = settings;
		this.metadataSource = metadataSource;
		this.fileStore = fileStore;
		listeners = new ArrayList<>();
	}

	/**
	 * Uses a new ContentLoader on each call to read the section list under root.
	 */
	private SectionList createTask(String root) {
		return new ContentLoader(fileStore).loadContents(root);
	}

	@Override
	public void addListener(ItemClickListener listener) {
		// A listener already present is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(ItemClickListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onItemRead(BookEntry file) {
		// Metadata is attached only when the session has an account and the book is sbi-source.
		// Listeners are notified in either case.
		if (settings.hasAccount() && file.isSbiSource()) {
			attachMetadata(file);
		}
		for (ItemClickListener listener : listeners) {
			listener.onItemClicked(file);
		}
	}

	@Override
	public void startLoad(BookEntry file) {
		if (ViewUtils.isNetworkAvailable()) {
			new UnzipTask(metadataSource, storage, settings, fileStore, this).start(file);
		} else {
			// When offline, no task runs and the book goes straight to onItemRead.
			onItemRead(file);
		}
	}

	@Override
	public BookEntry attachMetadata(BookEntry file) {
		// Sections are always replaced, and a failure here reaches the caller.
		file.setSections(createTask(file.getStoragePath()));
        try {
            // A failure while loading tasks is swallowed, so the book keeps its earlier tasks
            // while the new sections stay set.
            file.setTasks(loadResource(file.getStoragePath()));
        } catch (Exception ignored) {
        }
		return file;
	}

	/**
	 * Uses a new InstrumentsLoader on each call to read the task list under root.
	 */
	public TaskList loadResource(String root) {
		return new InstrumentsLoader(fileStore).loadInstruments(root);
	}

}
