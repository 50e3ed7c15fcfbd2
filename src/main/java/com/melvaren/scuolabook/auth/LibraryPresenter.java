/*
 * Keeps the user's book library. It reads book rows from the book DAO for the signed-in account,
 * keeps a parsed copy of the history XML in memory and on disk, and pushes book lists and messages
 * to registered MenuListener objects. syncLibrary asks the cloud uploader for the library, passing
 * itself as the callback. onHistory parses incoming history XML, saves it under the account's
 * folder and reconciles the database before telling listeners. Page labels and sections for each
 * book are read from its storage path once and cached by book id, and every DAO call is wrapped in
 * an open and a close.
 */
package com.melvaren.scuolabook.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.DocumentLoader;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.module.DocumentFactory;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.parse.BooksParser;
import com.melvaren.scuolabook.parse.SpineXmlReader;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

@Singleton
@SuppressLint("DefaultLocale")
public class LibraryPresenter extends BaseListener implements BookLibrary, LoginListener {
    private static final String TAG = "s";
    private AccountSession session;
    /**
     * Read by buildBookList and onHistory; setSortOrder changes it, but loadSortedBooks does not.
     */
    private SortOrder sortOrder = SortOrder.LAST_READ;
    private BookDao database;
    /**
     * Parsed history held in memory: loadBooksFromHistory only reads the file while this list is
     * empty, and onHistory replaces it.
     */
    private BookEntryList books;
    private List<MenuListener> listeners;
    private CloudUploader remoteService;
    /**
     * The single loader handed out by loadBook; the previous one is closed before a new one is
     * made.
     */
    private DocumentLoader loader;
    private FileStore storage;
    /**
     * Keyed by book id. Nothing in this class removes entries, so each book's labels are read at
     * most once per instance.
     */
    private Map<Long,IdNameMap> bookContentCache;
    private Map<Long, List<Comment>> bookPagesCache;

    /**
     * Registers itself as a listener on five collaborators so that their callbacks reach this
     * object.
     */
    @Inject
    public LibraryPresenter(Context context, DatabaseAccess dao, AccountSession session, CloudSync synchronizer, ItemRepository repository, AnnotationSync annotationSync, DrawingRepository drawingRepository, AccountStore login, CloudUploader service, FileStore storage) {
        this.session = session;
        this.remoteService = service;
        this.storage = storage;
        listeners = new ArrayList<MenuListener>();
        synchronizer.addListener(this);
        repository.addListener(this);
        annotationSync.addListener(this);
        drawingRepository.addListener(this);
        login.addStateListener(this);
        database = dao.getBookDao();
        bookContentCache = new HashMap<Long,IdNameMap>();
        bookPagesCache = new HashMap<Long, List<Comment>>();
        books = new BookEntryList();
    }

    /**
     * With an account signed in, the list comes from the database in the current sort order.
     * Otherwise it holds only the guide book.
     */
    private BookEntryList buildBookList() {
        BookEntryList items = new BookEntryList();
        if (session.hasAccount()) {
            database.openWritable();
            items = database.findAllSorted(session.getAccount(), sortOrder);
            database.close();
        } else {
            items.add(createGuideBook());
        }
        return items;
    }

    /**
     * Builds the account-relative path of the saved history file from the account name, so it
     * needs a signed-in account.
     */
    private String getHistoryPath() {
        return String.format(LocalFileStore.joinPath(session.getAccount().getName(), "books/history.xml"));
    }

    private BookEntryList loadBooksFromHistory() {
        // The file is read only while the in-memory list is empty. Once that list holds books,
        // they are returned as they are, even if the file has since changed.
        if (books.isEmpty()) {
            try {
                String path = getHistoryPath();
                String xml = storage.readText(path);
                books = (new BooksParser(session, storage)).parseBooks(xml);
            } catch (IOException | SAXException e) {
                // On a read or parse error the exception goes to ViewUtils, books is left
                // unassigned and the still-empty list is returned.
                ViewUtils.handleException(e);
            }
        }
        return books;
    }

    @Override
    public List<Chapter> getItemsForPage(BookEntry book, int pageNumber) {
        // Returns the pages of the first section that holds the page number. If no section holds
        // it, the result is an empty list, never null.
        for (Section section : book.getSections()) {
            if (section.hasPage(pageNumber)) {
                return section.pagesAt(pageNumber);
            }
        }
        return new ArrayList<Chapter>();
    }

    @Override
    public void removeListener(MenuListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void saveProgress(BookEntry book, int page, int state, int version, int userId, int progressType) {
        database.openReadable();
        database.updateVersions(book, page, state, version, userId, progressType);
        database.close();
    }

    @Override
    public void setSortOrder(SortOrder order) {
        // The new order is kept for later list builds and for reconciling in onHistory. A freshly
        // built list then goes to every listener.
        sortOrder = order;
        BookEntryList items = buildBookList();
        for (MenuListener listener : listeners) {
            listener.onSelect(items);
        }
    }

    @Override
    public void onQueryChanged(String query) {
    }

    @Override
    public void loadSortedBooks(String term, SortOrder sortOrder) {
        if (session.hasAccount()) {
            database.openWritable();
            BookEntryList books = database.searchBooks(session.getAccount(), term, sortOrder);
            database.close();
            for (MenuListener listener : listeners) {
                listener.onSelect(books);
            }
        }
    }

    @Override
    public void addListener(MenuListener listener) {
        // Duplicates are ignored, so a listener added twice is notified once.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onResult(String key, String timestamp) {
        // The key none is skipped before any database access.
        if (key.equals("none")) {
            return;
        }
        database.openReadable();
        // The guide row has no user, so it is found by ref alone, as in openBook.
        BookEntry book = key.equals("guide") ? database.findByRef(key) : database.findByUserAndRef(session.getAccount(), key);
        database.updateTimestamp(book, timestamp);
        database.close();
    }

    @Override
    public void setBookValue(BookEntry book, int page) {
        database.openReadable();
        database.updateLastReadPage(book, page);
        database.close();
    }

    @Override
    public BookEntry openBook(String name) {
        database.openWritable();
        BookEntry result = name.equals("guide") ? database.findByRef(name) : database.findByUserAndRef(session.getAccount(), name);
        database.close();
        // The guide row has no user: the current account reads it, as in createGuideBook.
        if (name.equals("guide")) result.setOwner(session.getAccount());
        return result;
    }

    @Override
    public IdNameMap getBookContent(BookEntry book) {
        IdNameMap pages = null;
        long bookTimestamp = book.getId();
        // Returns null without an account or for the guide book. Otherwise labels are read from
        // the book's storage path on the first call and served from the cache afterwards, keyed by
        // getId.
        if(session.hasAccount() && !book.isGuide()) {
            if (!bookContentCache.containsKey(bookTimestamp)) {
                SpineXmlReader reader = new SpineXmlReader(storage);
                String bookPath = book.getStoragePath();
                pages = reader.readPageLabels(bookPath);
                bookContentCache.put(bookTimestamp, pages);
            } else {
                pages = bookContentCache.get(bookTimestamp);
            }
        }
        return pages;
    }

    @Override
    public List<Comment> getBookPages(BookEntry book) {
        List<Comment> pages = new ArrayList<Comment>();
        long bookTimestamp = book.getId();
        // Unlike getBookContent there is no account or guide check, so the guide book's sections
        // are read and cached too. The empty list made above is replaced on either branch.
        if (!bookPagesCache.containsKey(bookTimestamp)) {
            SpineXmlReader reader = new SpineXmlReader(storage);
            String bookPath = book.getStoragePath();
            pages = reader.readSections(bookPath);
            bookPagesCache.put(bookTimestamp, pages);
        } else {
            pages = bookPagesCache.get(bookTimestamp);
        }
        return pages;
    }

    @Override
    public DocumentLoader loadBook(BookEntry book) {
        // Any earlier loader is closed first, with its close errors ignored, so at most one loader
        // is open at a time.
        if (loader != null) {
            try{loader.close();} catch (Exception e) {}
        }
        // May be null for the guide book or when there is no account, and the loader is built with
        // that value.
        IdNameMap pages = getBookContent(book);

        DocumentFactory factory = new DocumentFactory();
        loader = new DocumentLoader(context, factory, book, pages, ViewUtils.getDeviceToken());

        database.openReadable();
        // Records the current moment as the book's last-read time.
        database.updateLastRead(book, new Date());
        database.close();

        return loader;
    }

    @Override
    public void syncLibrary() {
        Log.d(TAG, "synchronizeLibrary");
        // With a connection, the request goes out with the account's session id and the user's
        // email. When the uploader calls onTick, the same request is sent again with no tick
        // listener, so that path repeats only once.
        if (hasConnection()) {
            final UserAccount account = session.getAccount();
            remoteService.requestLibrary(this, account.getCurrentSessionId(), session.getUserEmail(), new TickListener() {
                @Override
                public void onTick() {
                    remoteService.requestLibrary(LibraryPresenter.this, account.getCurrentSessionId(), session.getUserEmail(), null);
                }
            });
        } else {
            // Without a connection, each listener gets the two resource strings joined into one
            // message.
            for (MenuListener listener : listeners) {
                String message = context.getResources().getString(R.string.connection_not_available) + context.getResources().getString(R.string.library_message_no_connection);
                listener.onMessage(message);
            }
        }
    }

    @Override
    public BookEntry findMatchingBook(BookEntry book) {
        // Matching is by key against the history list, not the database, and null entries and null
        // keys are skipped.
        books = loadBooksFromHistory();
        for (BookEntry item : books) {
            if (item != null && item.getKey() != null) {
                if (item.getKey().equals(book.getKey())) {
                    // The history entry takes the given book's id before being returned. For
                    // example, a passed book with key k and id 42 returns the history entry with
                    // key k, now carrying id 42. No match returns null.
                    item.setId(book.getId());
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isLibraryInSync() {
        // Without an account there is nothing to compare, so the library counts as in sync. With
        // an account but no history file, it is out of sync.
        if (!session.hasAccount()) {
            return true;
        } else if  (!storage.isFile2(getHistoryPath())) {
            return false;
        }
        books = loadBooksFromHistory();
        // compare the number of stored books with the saved history
        database.openWritable();
        ArrayList<BookEntry> cached = database.findAllForUser(session.getAccount());
        database.close();
        // Only counts are compared: five database rows for the user and five history entries give
        // true, whichever books they are.
        return (cached.size() == books.size());
    }

    @Override
    public void onHistory(String xml) {
        // The parser is made before the account check. Without an account, though, the method
        // returns before parsing, writing or notifying anyone.
        BooksParser parser = new BooksParser(session, storage);
        if (!session.hasAccount()) {
            return;
        }
        try {
            // If parsing throws, books keeps its earlier value and the history file is not
            // rewritten.
            books = parser.parseBooks(xml);
            String path = getHistoryPath();
            storage.writeText(path, xml);
            database.openReadable();
            // The database is brought in line with the parsed list in the current sort order, and
            // only after that does each listener get onCancel.
            database.reconcileBooks(session.getAccount(), books, sortOrder);
            database.close();
            for (MenuListener listener : listeners) {
                listener.onCancel();
            }
        } catch (org.xml.sax.SAXException ex) {
            ex.printStackTrace();
            // On a parse error, listeners get onDismiss instead and nothing is saved.
            for (MenuListener listener : listeners) {
                listener.onDismiss();
            }
        }
    }

    @Override
    public void onRequestFailed() {
        Resources res = context.getResources();
        // Each listener gets the same connection-error text.
        for (MenuListener listener : listeners) {
            listener.onMessage(res.getString(R.string.internet_connection_error));
        }
    }

    @Override
    public void onCancel() {

    }

    public BookEntry createGuideBook() {
        // Looks up the shared guide row by ref and sets the current account as its owner.
        // buildBookList calls this when there is no account.
        database.openReadable();
        BookEntry result = database.findByRef("guide");
        result.setOwner(session.getAccount());
        database.close();
        return result;
    }
}
