/*
 * Hosts a stack of views for one book (PDF reader, download manager, table of contents) in
 * stackContainer, next to a left menu. onCreate opens the book named by the "book_ref" extra. It
 * shows the download manager when asked to or when the book is unlicensed, and the reader
 * otherwise. Menu, download and view callbacks push or bring forward views by tag, creating each
 * one only once, and keep the menu's section, page number, bookmark toggle and back/navigation
 * state in step. The shared fields book, currentPage and currentBookmark link page changes to
 * bookmark lookup, insertion and deletion.
 */
package com.melvaren.scuolabook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.xwalk.XWalkEmbedded;
import com.melvaren.scuolabook.auth.ItemRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.MetadataController;
import com.melvaren.scuolabook.dialogs.AlertMessageDialog;
import com.melvaren.scuolabook.dialogs.BookmarkDialog;
import com.melvaren.scuolabook.dialogs.CloudSyncFeedbackView;
import com.melvaren.scuolabook.exception.EmptyException;
import com.melvaren.scuolabook.exception.FormatException;
import com.melvaren.scuolabook.exception.NetworkException;
import com.melvaren.scuolabook.listener.ActivityListener;
import com.melvaren.scuolabook.listener.DownloadListener;
import com.melvaren.scuolabook.listener.DownloadTaskListener;
import com.melvaren.scuolabook.listener.ItemClickListener;
import com.melvaren.scuolabook.listener.MenuListener;
import com.melvaren.scuolabook.menuview.LeftMenuView;
import com.melvaren.scuolabook.menuview.listener.MenuViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.stackview.TocView;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.concurrent.Executors;

/**
 * Actività che controlla la navigazione tra la gestione download e le altre
 * modalità operative.
 * 
 */
public class BookManagerActivity extends StackActivity implements MenuViewListener, DownloadListener, DownloadTaskListener, ActivityListener, BookmarkDialog.BookmarkListener, MenuListener, AlertMessageDialog.AlertDialogCallback, ItemClickListener {

	protected static final String tag = BookManagerActivity.class.getSimpleName();
	
	/**
	 * These tags are the keys for pushView, containsView and showView, and are compared against
	 * the name passed to onViewShown.
	 */
	private static final String pdfReaderTag = PdfReaderView.class.getSimpleName();
	private static final String downloadManagerTag = DownloadManagerView.class.getSimpleName();
	private static final String tocTag = TocView.class.getSimpleName();

	
	@Inject
	private BookLibrary bookService;
	@Inject
	private ItemRepository bookmarkService;
	@Inject
	private MetadataController bookRepository;
	
	/**
	 * Menu width in pixels, rounded from the dimension resource in onCreate; it is used as the
	 * stack container's left margin.
	 */
	private int leftMenuWidth;

	private LeftMenuView leftMenu;
	private BookEntry book;
	private int currentPage;
	/**
	 * Set by onDownloadStarted and cleared by onShowProgress; while true, onKeyDown swallows the
	 * back key.
	 */
	private boolean downloading = false;
	/**
	 * Makes onResume start the metadata load at most once for this activity instance, even if the
	 * book's info is still not loaded on later resumes.
	 */
	private boolean bookInfoRequested = false;
	/**
	 * Bookmark for currentPage, or null; onHighlight deletes it when set and opens the bookmark
	 * dialog when null.
	 */
	private Bookmark currentBookmark;
	/**
	 * Set when building the reader throws a NetworkException or another unmapped exception;
	 * onCloseClick then keeps the activity open while the download manager is on top.
	 */
	private boolean errorOccurred = false;

	 
	public BookManagerActivity(){
        Executors.newCachedThreadPool();

	}
	  
	/**
	 * The first call creates and pushes the view; later calls only show the existing instance, so
	 * its state carries over.
	 */
	private void showDownloadManager() {
        if (!containsView(downloadManagerTag))
        {
        	DownloadManagerView downloadManagerView =  new DownloadManagerView(this,this, book);
    		pushView(downloadManagerTag, downloadManagerView);
        }
        showView(downloadManagerTag);
    }

	
	/**
	 * onCreate and onNoteOpen pass the menu width so content sits beside the menu; onSettingsOpen
	 * passes 0 so content spans the full width.
	 */
	private void setContentLeftMargin(int leftMargin){
		// The cast requires the container's parent layout to give it margin layout params.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) stackContainer.getLayoutParams();
		params.leftMargin = leftMargin;
		stackContainer.setLayoutParams(params);

	}
	
	/**
	 * The reader is built only when no view is stored under its tag, so restore only matters on
	 * the first build. Build failures become messages: EmptyException means reading disabled,
	 * FormatException an activation key problem, NullPointerException bad metadata, and any other
	 * exception a path or key problem that also sets errorOccurred and shows the download manager.
	 */
	private void openBook(BookEntry book, boolean restore) {
    	if (!containsView(pdfReaderTag)) {	
    		try {
    			PdfReaderView pdfReaderView = new PdfReaderView(this,leftMenu,this, book, restore);
    			pushView(pdfReaderTag, pdfReaderView);
			} catch (EmptyException e) {
				logException(e);
				onMessage(getResources().getString(R.string.book_read_disabled));
			} catch (FormatException e) {
				onMessage(getResources().getString(R.string.invalid_activation_key));
			}catch (NullPointerException e) {
				logException(e);
				onMessage(getResources().getString(R.string.invalid_book_metadata));
			} catch(NetworkException e){
				onMessage(getResources().getString(R.string.invalid_pathfile_or_key));
				errorOccurred = true;
				logException(e);
				showDownloadManager();
			}
			catch(Exception e){
				onMessage(getResources().getString(R.string.invalid_pathfile_or_key));
				errorOccurred = true;
				logException(e);
				showDownloadManager();
			}
    	}
		
    	// These steps run whether the reader was just built or was already on the stack.
    	leftMenu.setPageNumberVisible(true);
    	leftMenu.updateForBook(book);
		showView(pdfReaderTag);
		
		CloudSyncFeedbackView viewSyncFeedbackView = new CloudSyncFeedbackView(this,getView(pdfReaderTag));
		viewSyncFeedbackView.showSyncStatus(profileService);
		
		// Screen brightness is reapplied from the profile each time the reader is opened.
		ViewUtils.setScreenBrightness(profileService.getBrightness(), getWindow());
    }
    
	private void logException(Exception e) {
    }

	/**
	 * openBook leaves the reader on top, unless it failed to build and the download manager shows.
	 */
	private void openBookAtPage(BookEntry book, int page) {
	    openBook(book, false);
	    if (getCurrentView() instanceof PdfReaderView) {
	        PdfReaderView reader = ((PdfReaderView)getCurrentView());
	        reader.setCurrentPage(page);
	    }
    }
	
	/**
	 * The url is resolved against the book's storage path, so "index.html" with path P becomes
	 * "P/index.html". The "page" extra comes from the field last set by onPageChanged, and the
	 * parameter appears only in the log.
	 */
	private void openXWalkPage(String url, int currentPage) {
		Log.d(tag, String.format("openPhoneGap %s page %s",url,currentPage));
		final Intent intent = new Intent(BookManagerActivity.this, XWalkEmbedded.class);
		intent.putExtra("url", book.getStoragePath() + "/" + url);
		intent.putExtra("page", this.currentPage);
		intent.putExtra("path", book.getStoragePath());
		startActivity(intent);
	}
	
	private void openWebviewPage(String url, int currentPage) {
		Log.d(tag, String.format("startPhoneGap %s",url));
		final Intent intent = new Intent(BookManagerActivity.this, WebviewActivity.class);
		// The page goes in as a URL fragment, so "a.html" with page 5 becomes "a.html#page/5".
		intent.putExtra("url", url+"#page/"+currentPage);
		intent.putExtra("page", this.currentPage);
		startActivity(intent);
	}

	@Override
	public void onShowProgress() {
		downloading = false;
		leftMenu.setBackEnabled(true);
		// Navigation comes back only for a licensed book; back is always re-enabled.
		leftMenu.setNavigationEnabled(book.isLicensed());
	}
	

	@Override
	public void onConfirm() {
		// Pops the top view when more than one is stacked, otherwise closes the activity.
		if (getStackSize() > 1) {
			popStack();
		} else {
			finish();
		}
	}

	
	@Override
	public void onPageChanged(int page, String pageLabel) {
		leftMenu.setPageNumber(pageLabel);
		currentPage = page;
		// The bookmark is looked up again for each page change, so the menu toggle matches the
		// page now shown.
		currentBookmark = bookmarkService.findItem(currentPage, book);
		leftMenu.setBookmarkSelected(currentBookmark != null);
	}


	@Override
	public void onStartIntent(Intent intent) {
		startActivity(intent);
	}

	
	@Override
	public void onItemDeleted(BookEntry book) {
		Log.d(tag, "Open book page: " + book.getTitle());
		openBook(book, false);
	}

	
	@Override
	public void onProgress(BookEntry book, int page) {
		openBookAtPage(book, page);
	}


	@Override
	public void onStateChanged(BookEntry book, MediaItem multimediaContent, int currentPage) {
		// The multimedia item reaches the reader only if openBookAtPage left a PdfReaderView on
		// top.
		openBookAtPage(book, currentPage);
		if (getCurrentView() instanceof PdfReaderView) ((PdfReaderView)getCurrentView()).onMultimediaClick(multimediaContent);
	}


	@Override
	public void onSelect(BookEntryList book) {}
	

	@Override
	public void onMessage(String message) {
		// The progress dialog is hidden first so the alert is not covered. The alert reports back
		// to this activity through onConfirm, and it is not shown once the activity is finishing.
		hideProgressDialog();
		AlertMessageDialog dialog = new AlertMessageDialog(this, message);
		dialog.setListener(this);
		if (!isFinishing()){
			dialog.show();
		}
	}

	
	@Override
	public void onChunkReceived(final String url, final int page) {
		Log.d(tag,String.format("onOpenPhoneGap page: %s",page));
		// A positive page opens WebviewActivity with a page fragment; zero or a negative page
		// opens XWalkEmbedded.
		if(page>0){
			openWebviewPage(url, page);
		}else{
			openXWalkPage(url,page);
		}
	}

	
	@Override
	public void onCloseClick() {
		// Finishes unless the download manager is on top after a reader build error.
		if (!(getCurrentView() instanceof DownloadManagerView) || !errorOccurred) {
			finish();
		}
	}

	
	@Override
	public void onItemFinished(BookEntry book) {
		showDownloadManager();
	}

	
	@Override
	public void onBookmarkConfirmed(String description) {
		// The bookmark uses the page from the last onPageChanged.
		Bookmark item = new Bookmark(book, currentPage, description);
		// The stored result of insert becomes currentBookmark, so the next onHighlight deletes it.
		currentBookmark = bookmarkService.insert(item);
		leftMenu.setBookmarkSelected(true);
    }

	
	@Override
	public void onCancel() {
		hideProgressDialog();
		// After a cancel, the toggle is rebuilt from the repository instead of being left as the
		// dialog found it.
		currentBookmark = bookmarkService.findItem(currentPage, book);
		leftMenu.setBookmarkSelected(currentBookmark != null);
	}

	
	@Override
	public void onItemClicked(BookEntry book) {
		// The new book replaces the field before the current view, if any, reloads it, so later
		// callbacks use this book.
		this.book = book;
		if (hasViews()) {
			getCurrentView().loadBook(book);
		}
		hideProgressDialog();
		resumeCurrentView();
	}


	@Override
    public void onSearch(String term) {
	    
    }
	
	
	@Override
	public void onBookmarkToggle() {
		if (!hasActiveView()) {
			finish();
		}
	}

	
	@Override
	public void onViewShown(String currentView) {
		// Any other view name leaves the menu selection unchanged.
		if (currentView.equals(pdfReaderTag)) {
			leftMenu.setSelectedItem(LeftMenuView.MenuSection.READ);
		} else if (currentView.equals(downloadManagerTag)) {
			leftMenu.setSelectedItem(LeftMenuView.MenuSection.DOWNLOAD_MANAGER);
		} else if (currentView.equals(tocTag)) {
			leftMenu.setSelectedItem(LeftMenuView.MenuSection.TOC);
		}
	}

	
	@Override
	public synchronized void onHighlight() {
		if (currentBookmark != null) {
			// The toggle is cleared only when delete reports success. The dialog branch ends in
			// onBookmarkConfirmed or onCancel.
			if (bookmarkService.delete(currentBookmark)) {
				leftMenu.setBookmarkSelected(false);
				currentBookmark = null;
			}
		} else {
			BookmarkDialog dialog = new BookmarkDialog(this);
			dialog.show();
		}
	}

	
	@Override
    public void onIndexOpen () {

    }

	
	@Override
    public void onNoteOpen () {
		setContentLeftMargin(leftMenuWidth);
    }

	
	@Override
    public void onSettingsOpen () {
		setContentLeftMargin(0);
    }

	
	@Override
	public void onFinishRequested () {
		finish();
	}


	@Override
	public void onDismiss() {}

	
	@Override
    public void onAnnotationClick(View v) {
    }
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.book_manager);
		
		String ref = getIntent().getStringExtra("book_ref");

		book = bookService.openBook(ref);

		boolean showDownloadManager = getIntent().getBooleanExtra("show_download_manager", false);
		
		// The menu and stackContainer must be looked up before showDownloadManager or openBook,
		// since both use them.
		leftMenu = (LeftMenuView)findViewById(R.id.left_menu_view);
		leftMenu.addListener(this);
		stackContainer = (RelativeLayout) findViewById(R.id.content_view);

		leftMenu.setBook(book);
		// An unlicensed book always opens on the download manager, whatever the extra says.
		if (showDownloadManager || !book.isLicensed()) {
			showDownloadManager();
		} else {
			openBook(book, false);
		}

		leftMenuWidth = Math.round(getResources().getDimension(R.dimen.left_menu_width));
		setContentLeftMargin(leftMenuWidth);

	}
	

	@Override
	public void onDownloadStarted() {
		downloading = true;
		leftMenu.setBackEnabled(false);
		leftMenu.setNavigationEnabled(false);
	}
	

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back is consumed during a download so the user cannot leave the download manager
	    // mid-transfer.
	    if (keyCode == KeyEvent.KEYCODE_BACK && downloading) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onPause() {
		Log.i(tag,"onPause");
		super.onPause();
		hideProgressDialog();
		// The listeners are removed here and added again in onResume, so repository callbacks
		// arrive only while the activity is in the foreground.
		bookRepository.removeListener(this);
		bookService.removeListener(this);
		Log.i(tag,"current view : "+getCurrentView()+" "+currentViewName );
		// The current view is resumed only when its name matches "pdfreaderview", ignoring case;
		// an empty name skips this.
		if((!TextUtils.isEmpty(currentViewName)) && currentViewName.equalsIgnoreCase("pdfreaderview")){
			resumeCurrentView();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		bookRepository.addListener(this);
		bookService.addListener(this);
		leftMenu.updateForBook(book);
		// The first resume with unloaded info shows a progress dialog and starts the load. Later
		// resumes, or loaded info, just resume the current view.
		if (!bookInfoRequested && !book.isInfoLoaded()) {
			showProgressDialog(R.string.download_book_information);
			bookRepository.startLoad(book);
			bookInfoRequested = true;
		}else{
			resumeCurrentView();
		}
	}

	@Override
    public void onPrevPage () {
	    // Passing true asks the reader to restore its previous state, but only if it is not
	    // already stacked.
	    openBook(book, true);
    }


	@Override
    public void onNextPage () {
		Intent intent;
		// -1 means no annotation is selected, which opens the annotation list; otherwise the
		// selected annotation opens directly.
		if (profileService.getSelectedAnnotationId() != -1) {
			intent = new Intent(this, AnnotationActivity.class);
			intent.putExtra("annotation_id", profileService.getSelectedAnnotationId());
		} else {
			intent = new Intent(this, AnnotationsActivity.class);
		}
		intent.putExtra("book_title", book.getTitle());
		startActivity(intent);
    }


	@Override
    public void onZoomIn () {

    }


	@Override
    public void onZoomOut () {

    }


	@Override
    public void onVolumeChange () {
		// The table of contents is built once with the account name and the page at that moment;
		// later calls only show it.
		if (!containsView(tocTag)) {
			TocView tocView = new TocView(this, book, profileService.getAccount().getName());
			tocView.setOnTocViewListener(this);
			tocView.setCurrentPage(currentPage);
			pushView(tocTag, tocView);
		}
		showView(tocTag);
    }


	@Override
    public void onWordLookup () {
	    showDownloadManager();
    }


	@Override
    public void onOpenDownloadManager () {
	    showDownloadManager();
    }


	@Override
    public void onShareClick () {
	    
    }

}
