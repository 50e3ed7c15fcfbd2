package com.melvaren.scuolabook.auth;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.FileMetadataDao;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.File;

/**
 * Downloaded files over FileMetadataDao and the FileStore.
 */
@Singleton
public class BookSyncHandler implements BookSync {

	private FileMetadataDao database;
	private FileStore fileStore;

	@Inject
	public BookSyncHandler(DatabaseAccess dataAccess, FileStore fileStore) {
		this.database = dataAccess.getBookFileDao();
		this.fileStore = fileStore;
	}

	@Override
	public void storeResource(BookFile file) {
		database.openReadable();
		database.updateFile(file);
		database.close();
	}

	/**
	 * Deletes the file and stores its row as no longer enabled.
	 */
	private void removeResource(BookFile file) {
		if (file == null) {
			return;
		}
		fileStore.deleteFile(file.getFullPath());
		file.setEnabled(false);
		storeResource(file);
	}

	@Override
	public void normalizeBook(BookEntry book) {
		removeResource(book.getOldLicence());
		removeResource(book.getCurrentLicence());
	}

	@Override
	public void normalizeResourceList(TaskList tasks) {
		for (Volume volume : tasks) {
			fileStore.deleteFile(volume.getFullPath());
		}
	}

	@Override
	public void normalizeQuizResource(BookFile file) {
		removeResource(file);
		// The quiz zip unpacks into the book folder's quiz/, where MediaItem finds the quizzes.
		if (file != null) {
			fileStore.deleteFile(file.getFolder() + "quiz");
		}
	}

	/**
	 * Deletes the asset files of all the section's items (getSecondaryItems lists only those not
	 * yet downloaded); localPath (assets.xml) is relative to the book folder, the parent of each
	 * item's base directory, where BookAssetUpdateTask writes it and unzips a zip beside it.
	 */
	@Override
	public void normalizeIndex(Section section) {
		for (MediaItem item : section.getPrimaryItems()) {
			for (MediaAsset asset : item.getAssets()) {
				if (asset.hasMetadataMap() && asset.getMetadata().containsKey("localPath")) {
					String path = new File(item.getBaseDirectory()).getParent() + "/"
							+ asset.getMetadata().get("localPath");
					fileStore.deleteFile(path);
					if (path.endsWith(".zip"))
						fileStore.deleteFile(path.substring(0, path.length() - 4));
				}
			}
		}
	}
}
