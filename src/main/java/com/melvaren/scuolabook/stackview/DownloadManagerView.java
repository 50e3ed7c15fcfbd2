/*
 * Runs the download screen for one book: a details panel, a row each for the book, the quiz and
 * the instruments, and one row per section. Row actions arrive through onDownloadResumed,
 * onDownloadCompleted, onDownloadPaused and onDownloadCancelled. These record the row in
 * currentView and start, retry, normalize or cancel work on the injected controllers. Events from
 * those controllers come back through the other listener methods, update currentView and call
 * onDownloadFinished to unlock the screen. Controller listeners are added in onAttached and
 * removed in onDetached; the details listener is set in onShown.
 */
package com.melvaren.scuolabook.stackview;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.BookSync;
import com.melvaren.scuolabook.auth.DownloadController;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.listener.ChapterListener;
import com.melvaren.scuolabook.listener.DownloadListener;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.listener.PageListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.view.BlockDownloadView;
import com.melvaren.scuolabook.view.BookDetailsView;
import com.melvaren.scuolabook.view.BookDownloadView;
import com.melvaren.scuolabook.view.DownloadView;
import com.melvaren.scuolabook.view.InstrumentsDownloadView;
import com.melvaren.scuolabook.view.QuizDownloadView;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class DownloadManagerView extends BaseStackView implements DownloadViewListener, 
PageListener, ChapterListener, View.OnClickListener, BookListener {

	/**
	 * Injected in the constructors. bookDownloader handles the whole book. blockManager handles
	 * the quiz, section and instruments downloads, and is the cancel target for every non-book
	 * row.
	 */
	@Inject private BookSync bookManager;
	@Inject private DownloadController bookDownloader;
	@Inject private DownloadService blockManager;
	@Inject private FileStore fileManager;
	
	//view components
	private BookDetailsView bookDetails;
	private BookDownloadView bookDownload;
	private QuizDownloadView quizDownload;
	private LinearLayout blockContainer;
	private InstrumentsDownloadView instrumentsDownload;
	private ImageButton closeButton;
	
	/**
	 * The book currently bound; showBook replaces it when loadBook or onItemRemoved delivers a
	 * book.
	 */
	private BookEntry book;
	private DownloadListener callbacks;
	/**
	 * The row whose action was last handled; it is null until the user acts on a row. refreshView
	 * and resetView treat it apart from the other rows, and progress and completion events are
	 * applied to it.
	 */
	private DownloadView currentView;
	
	/**
	 * Runs injection, inflates download_manager, looks up the child views and binds them to book.
	 * The close button is the only listener set here; the others are added in onShown and
	 * onAttached.
	 */
	public DownloadManagerView(Context context, DownloadListener callbacks, BookEntry book) {
		super(context);
		//load controllers
		RoboGuice.getInjector(getContext()).injectMembers(this);
		this.callbacks = callbacks;
		this.book = book;
		inflateLayout(R.layout.download_manager);
		bookDetails = (BookDetailsView)findViewById(R.id.book_details);
		bookDownload = (BookDownloadView)findViewById(R.id.book_download);
		quizDownload = (QuizDownloadView)findViewById(R.id.quiz_download);
		blockContainer = (LinearLayout)findViewById(R.id.block_downloads);
		instrumentsDownload = (InstrumentsDownloadView)findViewById(R.id.instruments_download);
		closeButton = (ImageButton)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		//bind all views to the model
		showBook(book);
	}
	
	@Override
	public void onClick(View component) {
		// Close only confirms through callbacks; onDownloadStart disables the button, so no click
		// arrives while a download runs.
		if (component.equals(closeButton)) {
			callbacks.onConfirm();
		}
	}
	
	
	/** Normalizes the book and rebinds the views */
	private void downloadBook() {
		bookManager.normalizeBook(book);
		if (book.isLicensed()) {
			throw new RuntimeException("Book cannot be downloaded");
		}
		showBook(book);
	}
	
	/** Normalizes the instruments and updates the current view */
	private void downloadInstruments() {
		bookManager.normalizeResourceList(book.getTasks());
		currentView.applyState(true, false, false);
	}
	
	/** Normalizes the quiz licence and updates the current view */
	private void downloadQuiz() {
		bookManager.normalizeQuizResource(book.getTrialLicence());
		currentView.applyState(true, false, false);
	}
	
	//actions done while downloading files
	private void onDownloadStart() {
		// Locks the screen for a running download: the active row shows its cancel control, every
		// other row has its buttons disabled, and close and read are turned off. currentView must
		// be set before this call, since refreshView compares against it.
		refreshView(bookDownload);
		refreshView(quizDownload);
		for (DownloadView blockView : getBlockDownloadViews()) {
			refreshView(blockView);
		}
		refreshView(instrumentsDownload);
		closeButton.setEnabled(false);
		bookDetails.setReadEnabled(false);
		bookDetails.setReadVisible(book.isLicensed());
		callbacks.onDownloadStarted();
	}

	/** Start downloading book data */
	private void startBookDownload() {
		bookDownloader.startDownload(book);
	}
	
	/** Start downloading instruments */
	private void startInstrumentsDownload() {
		blockManager.fetchInstruments(book.getTasks(), book.getStoragePath());
	}
	
	/** Start downloading quiz licence */
	private void startQuizDownload() {
		blockManager.downloadBook(book.getTrialLicence());
	}
	
	/** Actions done when downloads are finished */
	private void onDownloadFinished() {
		// Mirrors onDownloadStart, except the active row keeps the state that applyState or bind
		// gave it; only the other rows get their buttons back. It ends with
		// callbacks.onShowProgress.
		resetView(bookDownload);
		resetView(quizDownload);
		for (DownloadView blockView : getBlockDownloadViews()) {
			resetView(blockView);
		}
		resetView(instrumentsDownload);
		closeButton.setEnabled(true);
		bookDetails.setReadEnabled(true);
		bookDetails.setReadVisible(book.isLicensed());
		callbacks.onShowProgress();
	}
	
	/** Restart book download */
	private void retryBookDownload() {
		startBookDownload();
	}
	
	/** Restart instruments download and replace the instruments file with the new one if present */
	private void downloadInstrumentFiles() {
		bookManager.normalizeResourceList(book.getTasks());
		startInstrumentsDownload();
		// Checked right after startInstrumentsDownload returns. If instruments_new.xml exists in
		// the storage path, it replaces instruments.xml by a delete followed by a rename.
		if (fileManager.isFile2(book.getStoragePath() + "instruments_new.xml")) {
			fileManager.deleteFile(book.getStoragePath() + "instruments.xml");
			fileManager.renameFile(book.getStoragePath() + "instruments_new.xml", 
					book.getStoragePath() + "instruments.xml");
		}
	}
	
	/** Restart quiz download */
	private void downloadQuizFiles() {
		bookManager.normalizeQuizResource(book.getTrialLicence());
		startQuizDownload();
	}
	
	/** Normalizes the section and updates the current view */
	private void downloadBlock(Section block) {
		bookManager.normalizeIndex(block);
		currentView.applyState(true, false, false);
	}
	
	private void startBlockFiles(Section block) {
		blockManager.downloadBookAssets(block, book.getStoragePath());
	}
	
	
	/** Restart section download */
	private void retryBlock(Section block) {
		startBlockFiles(block);
	}
	
	/** Bind the views to the model */
	private void showBook(BookEntry book) {
		this.book = book;
		
		//bind all views to the model
		bookDownload.bind(book, this);

		// The quiz and instruments rows are bound only when the book has them; a book without a
		// trial licence leaves quizDownload unbound.
		if (book.hasTrialLicence()) {
			quizDownload.bind(book, this);
		}
		// Section rows are rebuilt from scratch, so calling showBook again does not duplicate
		// them; for example, a book with 3 sections ends with exactly 3 rows.
		blockContainer.removeAllViews();
		for (Section block : book.getSections()) {
			BlockDownloadView blockView = new BlockDownloadView(getContext(), block);
			blockView.bind(book, this);
			blockContainer.addView(blockView);
		}
		if (book.hasTasks()) {
			instrumentsDownload.bind(book, this);
		}
		
		bookDetails.setBook(book);
		bookDetails.setReadEnabled(book.isLicensed());
	}
	
	private void refreshView(DownloadView downloadView) {
		// Example: with the quiz row active, the quiz row shows its cancel progress, while the
		// book, section and instruments rows have their buttons disabled.
		if (downloadView.equals(currentView)) {
			downloadView.showCancelProgress();
		} else {
			downloadView.disableButtons();
		}
	}
	
	private void resetView(DownloadView downloadView) {
		if (!downloadView.equals(currentView)) {
			downloadView.enableButtons();
		}
	}
	
	@Override
	public void onShown() {
		super.onShown();
		bookDetails.setOnBookDetailsViewListener(this);
	}
	
	@Override
	public void onAttached() {
		super.onAttached();
		// Controller events reach this view only while it is attached; onDetached removes the same
		// two listeners, so both methods must change together.
		bookDownloader.addListener(this);
		blockManager.addListener(this);
	}
	
	@Override
	public void onPageChanged(int pageCount) {
		// Progress goes only to the active row; events that arrive before any row action are
		// dropped.
		if (currentView != null) {
			currentView.setProgress(pageCount);
		}
	}
	
	@Override
	public void onListLoaded(TaskList taskList) {
		// The end of a task list or section asset download marks the active row fully done with
		// applyState(true, true, true), then unlocks the screen.
		if (currentView != null) {
			currentView.applyState(true, true, true);
		}
		onDownloadFinished();
	}
	
	@Override
	public void onAssetsDownloaded(Section block) {
		if (currentView != null) {
			currentView.applyState(true, true, true);
		}
		onDownloadFinished();
	}
	
	@Override
	public void onChapterOpened(BookEntry book) {
		callbacks.onItemDeleted(book);
	}
	
	@Override
	public void onItemRenamed(BookEntry book, String message) {
		onDownloadFinished();
		callbacks.onMessage(message);
	}
	
	@Override
	public void onDrawingDownloaded(DrawingAnnotation drawing) {}
	
	@Override
	public void onBookSelected(BookFile quizLicence) {
		// Only a quiz file replaces the trial licence, but a non-quiz file still completes the
		// active row. Expects currentView to have been set by an earlier row action.
		if (quizLicence.isQuiz()) {
			book.setTrialLicence(quizLicence);
		}
		currentView.applyState(true, true, true);
		onDownloadFinished();
	}
	
	@Override
	public void onErrorMessage(String text) {
		onDownloadFinished();
		callbacks.onMessage(text);
	}
	
	@Override
	public void onDownloadPaused(DownloadView downloadView) {
		// Handles a row's pause action by normalizing its resource and setting the row to
		// applyState(true, false, false). For the book row, showBook rebinds every row instead.
		currentView = downloadView;
		if (downloadView instanceof BookDownloadView) {
			downloadBook();
		} else if (downloadView instanceof QuizDownloadView) {
			downloadQuiz();
		} else if (downloadView instanceof BlockDownloadView) {
			downloadBlock(((BlockDownloadView)downloadView).getBlock());
		} else if (downloadView instanceof InstrumentsDownloadView) {
			downloadInstruments();
		}
	}
	
	@Override
	public void onNameChanged(String info) {
		onDownloadFinished();
		callbacks.onMessage(info);
	}
	
	@Override
	public void onDownloadResumed(DownloadView downloadView) {
		// currentView is set before onDownloadStart so that this row, not the others, gets the
		// cancel control; then the matching download starts.
		currentView = downloadView;
		onDownloadStart();
		if (downloadView instanceof BookDownloadView) {
			startBookDownload();
		} else if (downloadView instanceof QuizDownloadView) {
			startQuizDownload();
		} else if (downloadView instanceof BlockDownloadView) {
			startBlockFiles(((BlockDownloadView)downloadView).getBlock());
		} else if (downloadView instanceof InstrumentsDownloadView) {
			startInstrumentsDownload();
		}
	}
	
	@Override
	public void onItemRemoved(BookEntry book) {
		showBook(book);
		onDownloadFinished();
	}
	
	@Override
	public void onRequestCancelled() {
		// Rebinds only the active row with the current book, then unlocks the screen.
		currentView.bind(book, this);
		onDownloadFinished();
	}
	
	@Override
	public void onItemUpdated(BookEntry book) {
		currentView.bind(book, this);
		onDownloadFinished();
	}
	
	/**
	 * A book row cancels through bookDownloader. Any other row cancels every blockManager task, not
	 * just its own.
	 */
	@Override
	public void onDownloadCancelled(DownloadView downloadView) {
		if (downloadView instanceof BookDownloadView) {
			bookDownloader.cancelLoad();
		} else {
			blockManager.cancelTasks();
		}
	}

	@Override
	public void onDownloadUrl(String url) {}
	
	@Override
	public void loadBook(BookEntry book) {
		showBook(book);
	}
	
	@Override
	public void onDownloadCompleted(DownloadView downloadView) {
		// Same dispatch as onDownloadResumed, but the quiz and instruments rows normalize their
		// resource first, and instruments also swap in a new file if one is present.
		currentView = downloadView;
		onDownloadStart();
		if (downloadView instanceof BookDownloadView) {
			retryBookDownload();
		} else if (downloadView instanceof QuizDownloadView) {
			downloadQuizFiles();
		} else if (downloadView instanceof BlockDownloadView) {
			retryBlock(((BlockDownloadView)downloadView).getBlock());
		} else if (downloadView instanceof InstrumentsDownloadView) {
			downloadInstrumentFiles();
		}
	}
	
	@Override
	public void onFinish() {}
	
	public List<BlockDownloadView> getBlockDownloadViews() {
		List<BlockDownloadView> blockViews = new ArrayList<BlockDownloadView>();
		// The casts hold because showBook adds only BlockDownloadView children to blockContainer.
		for (int i = 0; i != blockContainer.getChildCount(); i++) {
			blockViews.add((BlockDownloadView)blockContainer.getChildAt(i));
		}
		return blockViews;
	}
	
	public BookDetailsView getBookDetailsView() {
		return bookDetails;
	}
	
	public BookDownloadView getBookDownloadView() {
		return bookDownload;
	}
	
	public InstrumentsDownloadView getInstrumentsDownloadView() {
		return instrumentsDownload;
	}
	
	public QuizDownloadView getQuizDownloadView() {
		return quizDownload;
	}
	
	@Override
	public void onDetached() {
		super.onDetached();
		bookDownloader.removeListener(this);
		blockManager.removeListener(this);
	}
}
