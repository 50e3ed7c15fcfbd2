/*
 * Runs BookSynchronizer.synchronize for one book on a background thread, then passes that same
 * book to ItemReadListener.onItemRead on the UI thread. The synchronizer is built in the
 * constructor from the library, session, uploader and file store, so each task instance has its
 * own.
 */
package com.melvaren.scuolabook.network;

import android.os.AsyncTask;

import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.callback.ItemReadListener;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.storage.BookSynchronizer;
import com.melvaren.scuolabook.storage.FileStore;

public class UnzipTask extends AsyncTask<BookEntry, Integer, BookEntry> {
    private ItemReadListener listener;
    private BookSynchronizer synchronizer;

    public UnzipTask(CloudUploader cloudUploader, BookLibrary itemRepository, AccountSession session,
                     FileStore fileStore, ItemReadListener listener) {
        this.listener = listener;
        // Built once per task; an AsyncTask runs only once, so it serves a single book.
        synchronizer = new BookSynchronizer(itemRepository, session, cloudUploader, fileStore);
    }

    @Override
    protected BookEntry doInBackground(BookEntry... params) {
        BookEntry book = params[0];
        // The input book is returned as is, so onItemRead receives the object that start was
        // given.
        synchronizer.synchronize(book);
        return book;
    }

    public void start(BookEntry book) {
        execute(book);
    }

    @Override
    protected void onPostExecute(BookEntry result) {
        listener.onItemRead(result);
    }
}
