/*
 * Shows the book repository as a list and lets the user reorder it, search it and open a book.
 * Sorting, searching and syncing are requested from the injected BookLibrary, and the results come
 * back through the listener callbacks, where onSelect hands the books to the adapter. A progress
 * dialog is shown before sync and reorder requests and dismissed when a list, error, message or
 * link callback arrives. Listeners are attached by registerListeners and detached by
 * unregisterListeners, so the host must pair those calls.
 */
package com.melvaren.scuolabook.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.adapter.LibraryAdapter;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.NotificationSync;
import com.melvaren.scuolabook.dialogs.AlertMessageDialog;
import com.melvaren.scuolabook.listener.ContentListener;
import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.listener.SearchListener;
import com.melvaren.scuolabook.listener.UrlListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;

import roboguice.RoboGuice;

/**
 * A specialized view that displays the list of books in the repository,
 * allowing the user to select any of them and show the content management
 * screen.
 */
public class LibraryView extends LinearLayout
implements MenuListener, ContentListener, SearchListener, AdapterView.OnItemSelectedListener,
android.widget.SearchView.OnQueryTextListener, UrlListener {
	
	/**
	 * Class.toString() prefixes "class ", so the tag reads "class
	 * com.melvaren.scuolabook.view.LibraryView".
	 */
	private static final String TAG = LibraryView.class.toString();

	@Inject
    private BookLibrary bookList;
    @Inject
    private AccountSession syncManager;
    @Inject
    private NotificationSync historyManager;

    private InputMethodManager inputMethodManager;
    private android.widget.SearchView searchView;

	private Spinner ordersSpinner;
	private LibraryAdapter adapter;
	private ProgressDialog progressDialog;
	private ListView listView;
    /**
     * Current sort order, reused whenever the list is reloaded; it stays TITLE until the spinner
     * picks another.
     */
    private BookLibrary.SortOrder order;
	
	public LibraryView(Context context) {
		super(context);
		// Injection runs before anything else so the injected fields are set for every later call
		// and callback.
		RoboGuice.getInjector(context).injectMembers(this);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.library, this, true);
		listView = (ListView) findViewById(R.id.library_list);
		adapter = new LibraryAdapter(context, this);
		listView.setAdapter(adapter);
		setupViews();
		
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		order = BookLibrary.SortOrder.TITLE;
	}

    private void showProgress(int textId) {
        // Only one dialog is tracked, so any earlier one is dismissed before a new indeterminate
        // dialog with the given text replaces it.
        hideProgress();
        Resources resources = getContext().getResources();
        progressDialog = ProgressDialog.show(getContext(), "", resources.getString(textId), true);
    }

    private void openBook(BookEntry book, boolean showDownloadManager) {
        // The book key and the download-manager flag travel as extras; onItemAdded passes true and
        // onItemRemoved passes false.
        Intent intent = new Intent(getContext(), BookManagerActivity.class);
        intent.putExtra("book_ref", book.getKey());
        intent.putExtra("show_download_manager", showDownloadManager);
        getContext().startActivity(intent);
    }


    private boolean handleQuery(String query) {
        // Queries of three or more characters search the library in the current order, one or two
        // characters do nothing, and an empty query reloads the full sorted list. Typing 'a',
        // 'ab', 'abc' therefore starts a search only on the third key.
        if (query.length() >= 3) {
            bookList.loadSortedBooks(query, order);
        } else if (query.isEmpty()) {
            bookList.setSortOrder(order);
            if (searchView.hasFocus()) {
                searchView.clearFocus();
            }
            // With the keyboard still active, a back key press is sent to the host, which requires
            // the context to be an Activity.
            if (inputMethodManager.isActive()) {
                Activity activity = (Activity) getContext();
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        }
        // Returning false leaves the SearchView to run its default action for the event.
        return false;
    }

    private void showErrorDialog(String message) {
        AlertMessageDialog dialog = new AlertMessageDialog(getContext(), message);
        dialog.show();
    }

    private void hideProgress() {
        // With no dialog open this does nothing, and clearing the field makes a second call a
        // no-op.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void setupViews() {
        ordersSpinner = (Spinner) findViewById(R.id.orders_spinner);

        searchView = (android.widget.SearchView) findViewById(R.id.menu_search);
        searchView.setOnQueryTextListener(this);

        try {
            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            try {
                // A context that is not an Activity ends in the ClassCastException handler,
                // leaving the search view without searchable info.
                Activity activity = (Activity) getContext();
                if (activity != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                }
            } catch (ClassCastException cs) {
                cs.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            // The framework's search button is looked up by resource name and restyled with the
            // app's search icon, at that drawable's minimum height on a transparent background.
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
            ImageView searchPlate = (ImageView) searchView.findViewById(searchPlateId);
            LinearLayout.LayoutParams searchPlateParams = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
            Drawable d = getContext().getResources().getDrawable(R.drawable.search_icon);
            searchPlateParams.width = LayoutParams.WRAP_CONTENT;
            searchPlateParams.height = d.getMinimumHeight();
            searchPlate.setBackgroundResource(android.R.color.transparent);
            searchPlate.setImageDrawable(d);
            searchPlate.setLayoutParams(searchPlateParams);

            int closePlateId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closePlate = (ImageView) searchView.findViewById(closePlateId);

            // The close button keeps its size and only swaps in the app's close icon on a
            // transparent background.
            closePlate.setBackgroundResource(android.R.color.transparent);
            closePlate.setImageResource(R.drawable.close_search);


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }


        // The entries of R.array.orders must keep their order, since onItemSelected maps positions
        // 0, 1 and 2 to TITLE, LAST_READ and PUBLISHER.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.orders, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.orders_dropdown);
        ordersSpinner.setAdapter(adapter);
        ordersSpinner.setOnItemSelectedListener(this);
    }
	
	private void refresh() {
		// When the library is in sync, the list is loaded. Otherwise synchronize shows progress and
		// requests the library. History sync runs only while an account is signed in.
		if(bookList.isLibraryInSync()) {
			bookList.setSortOrder(order);
		} else {
            synchronize();
		}
		if(syncManager.hasAccount()) {
			historyManager.sync();
		}
	}
	
	private LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * While registered, the view follows the repository, the session and the history sync; the
	 * list is refreshed each time. unregisterListeners stops following all three.
	 */
	public void registerListeners() {
        syncManager.addLoginListener(this);
		bookList.addListener(this);
		historyManager.addObserver(this);
		refresh();
	}
	
	public void unregisterListeners() {
		bookList.removeListener(this);
        syncManager.removeLoginListener(this);
		historyManager.removeObserver(this);
        searchView.clearFocus();
        searchView.setFocusable(false);
	}

	@Override
	public void onCancel() {
		// Reloads the list with the current order.
		bookList.setSortOrder(order);
	}

    public void synchronize() {
        showProgress(R.string.synchronize_progress);
        // The progress dialog stays until a list, error or message callback dismisses it.
        bookList.syncLibrary();
    }

    @Override
    public void onError(int messageId) {
        hideProgress();
        showErrorDialog(getContext().getString(messageId));
    }

    @Override
    public void onDismiss() {
        hideProgress();
        Log.d(TAG, "onGetHistoryError");
    }

    @Override
    public void onForceLogout() {
    }

    @Override
    public void onMessage(String message) {
        hideProgress();
        showErrorDialog(message);
    }

    @Override
    public void onLogin() {
        // A new login repeats the registration-time refresh, including the history sync that needs
        // an account.
        refresh();
    }

    @Override
    public void onLogout() {
        // After logout the list is reloaded in the current order.
        bookList.setSortOrder(order);
    }

    @Override
    public void onLinkClicked(String url) {
        // A clicked link only dismisses any open progress dialog.
        hideProgress();
    }

    @Override
    public void onItemRemoved(BookEntry item) {
        openBook(item, false);
    }

    @Override
    public void onItemAdded(BookEntry item) {
        openBook(item, true);
    }

    @Override
    public void onSelect(BookEntryList items) {
        hideProgress();
        // The dialog from a sync or reorder is dismissed once the new list arrives, and the
        // adapter then shows these books.
        adapter.setBooks(items);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Positions outside 0 to 2 keep the previous order but still show progress and reload the
        // list.
        showProgress(R.string.synchronize_progress);
        if (pos == 0) {
            order = BookLibrary.SortOrder.TITLE;
        } else if (pos == 1) {
            order = BookLibrary.SortOrder.LAST_READ;
        } else if (pos == 2) {
            order = BookLibrary.SortOrder.PUBLISHER;
        }
        bookList.setSortOrder(order);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return handleQuery(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Focus is dropped before the query runs, and handleQuery then treats the submitted text
        // exactly like typed text.
        searchView.clearFocus();
        searchView.setFocusable(false);
        return handleQuery(query);
    }
}
