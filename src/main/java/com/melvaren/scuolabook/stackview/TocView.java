/*
 * Table-of-contents panel for one book. The constructor inflates the layout and wires up the
 * details view and the close button. The five tabs are built only in onShown, after the book
 * content, pages and bookmarks have been loaded from the injected repositories. Tab bodies are
 * created by createTabContent, which picks a view by tag and registers this object as that view's
 * listener. Selections from those views are forwarded to the DownloadTaskListener given to
 * setOnTocViewListener. The callbacks use that listener directly, so it has to be set before the
 * user can interact. The selected tab is saved in onStop and reselected on the next onShown.
 */
package com.melvaren.scuolabook.stackview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.ItemRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.dialogs.DownloadManagerDialog;
import com.melvaren.scuolabook.listener.ChapterListener;
import com.melvaren.scuolabook.listener.DownloadTaskListener;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.ElementItem;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.view.BookDetailsView;
import com.melvaren.scuolabook.view.BookmarksView;
import com.melvaren.scuolabook.view.ContributionsView;
import com.melvaren.scuolabook.view.ExercisesView;
import com.melvaren.scuolabook.view.InstrumentsView;
import com.melvaren.scuolabook.view.SummaryView;

import java.util.List;

public class TocView extends BaseStackView implements View.OnClickListener,
		TabHost.TabContentFactory, TabHost.OnTabChangeListener, SummaryView.OnSummaryListener,
		BookmarksView.OnBookmarkSelectedListener,InstrumentsView.InstrumentsViewListener,
		ExercisesView.ExercisesViewListener,ContributionsView.OnContributionSelectedListener,
		DownloadManagerDialog.DownloadManagerListener,ChapterListener {
	
	/**
	 * Tags are the simple class names of the content views. createTabIndicator and
	 * createTabContent compare incoming tags to these with equals. Any other tag gets an untitled
	 * indicator and summary content.
	 */
	public static final String SUMMARY_TAG = SummaryView.class.getSimpleName();
	public static final String EXERCISES_TAG = ExercisesView.class.getSimpleName();
	public static final String CONTRIBUTIONS_TAG = ContributionsView.class.getSimpleName();
	public static final String INSTRUMENTS_TAG = InstrumentsView.class.getSimpleName();
	public static final String BOOKMARKS_TAG = BookmarksView.class.getSimpleName();

	/**
	 * Tab selected by the next onShown. It starts on summary and is overwritten by onStop, or by
	 * setupTabs when there are no summary items.
	 */
	private String currentTab = SUMMARY_TAG;
	
	private TabHost tabHost;
	private BookDetailsView bookDetailsView;
	private ImageButton closeButton;
	private BookEntry book;
	private DownloadTaskListener tocListener;
	private List<Comment> summaryItems;
    private List<Bookmark> bookmarkItems;
    private IdNameMap bookData;
	@Inject
	private BookLibrary bookRepository;
	@Inject
	private ItemRepository bookmarkRepository;
	private int currentPage;

	public TocView(Context context, BookEntry book, String title) {
		super(context);
		inflateLayout(R.layout.toc);

		this.book = book;
		
		bookDetailsView = (BookDetailsView)findViewById(R.id.book_details);
		closeButton = (ImageButton)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		
		bookDetailsView.setOnBookDetailsViewListener(this);
		bookDetailsView.setBook(book);
		bookDetailsView.setReadVisible(false);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
	}
	
	/**
	 * Rebuilds every tab each time onShown runs and reads summaryItems, so it must run after they
	 * are loaded. The order of the setupTab calls fixes indices 0 to 4 (summary, exercises,
	 * contributions, instruments, bookmarks), which the disableTab calls below rely on.
	 */
	private void setupTabs() {

		// setup() is required before adding tabs to a TabHost obtained with findViewById.
		// clearAllTabs drops the tabs built by an earlier onShown so they are not added twice.
		tabHost.setup();
		tabHost.clearAllTabs();
		tabHost.setOnTabChangedListener(this);

		setupTab(SUMMARY_TAG);
		setupTab(EXERCISES_TAG);
        setupTab(CONTRIBUTIONS_TAG);
		setupTab(INSTRUMENTS_TAG);
        setupTab(BOOKMARKS_TAG);
		
		// Becomes true if at least one section has a quiz entry. A book with no sections leaves it
		// false, which disables the exercises tab.
		boolean quizzes = false;
		
		for(Section section : book.getSections()) {
			if(section.getQuizEntries().size() > 0) {
				quizzes = true;
			}
			section.getNonQuizEntries().size();
		}
		
		// With a null or empty summary, the summary tab is greyed out and bookmarks becomes the
		// tab onShown selects. Otherwise currentTab is left as it was.
		if (summaryItems == null || summaryItems.isEmpty()) {
			currentTab = BOOKMARKS_TAG;
			disableTab(0);
		} 
		
		// Index 1 is the exercises tab.
		if(!quizzes) {
			disableTab(1);
		}
		
		// Index 2 is the contributions tab, kept only for books whose isSbiSource is true.
		if(!book.isSbiSource()) {
			disableTab(2);
		}
		
		// Index 3 is the instruments tab. Bookmarks, index 4, is never disabled.
		if (!book.hasTasks() || book.allTasksDone()) {
			disableTab(3);
		}
	}

	
    /**
     * Disabling only turns off the tab's indicator view and draws it at half opacity. The tab
     * itself stays in the host.
     */
    private void disableTab(int tabIndex) {
        
    	View tabView = tabHost.getTabWidget().getChildTabViewAt(tabIndex);
        tabView.setEnabled(false);
        tabView.setAlpha(0.5f);
    }

	/**
	 * Inflates a new tab_item layout for each tag and fills its title from the string resource
	 * that matches the tag. An unknown tag returns the indicator with its title untouched.
	 */
	private View createTabIndicator(String spec) {

		Resources res = getResources();
		
		int resId = 0;
		
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_item, null);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);

		if (spec.equals(SUMMARY_TAG)) {
			resId = R.string.summary_tab;
		} else if (spec.equals(EXERCISES_TAG)) {
			resId = R.string.exercise_tab;
        } else if (spec.equals(CONTRIBUTIONS_TAG)) {
            resId = R.string.contributions_tab;
		} else if (spec.equals(INSTRUMENTS_TAG)) {
			resId = R.string.instrument_tab;
		} else if (spec.equals(BOOKMARKS_TAG)) {
			resId = R.string.bookmark_tab;
		} else {
			return tabIndicator;
		}
		
		title.setText(res.getString(resId));
		
		return tabIndicator;
	}

	private void setupTab(final String tag) {

		// setContent(this) makes the TabHost call createTabContent with this tag when the tab's
		// body is first needed.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(
				createTabIndicator(tag)).setContent(this);

		tabHost.addTab(tabSpec);
	}
	
	@Override
	public void onStop() {
		// Remembers the visible tab so that onShown reopens it.
		currentTab = tabHost.getCurrentTabTag();
	}
	
	@Override
	public void loadBook(BookEntry book) {
	}
	
	@Override
	public void onShown() {
		// All three loads must finish before setupTabs. It reads summaryItems, and
		// createTabContent builds the summary and bookmark views from these fields.
		bookData = bookRepository.getBookContent(book);
		summaryItems = bookRepository.getBookPages(book);
        bookmarkItems = bookmarkRepository.findItems(book);
		setupTabs();
		tabHost.setCurrentTabByTag(currentTab);
	}
	
	@Override
	public void onChapterOpened(BookEntry entry) {
		// A chapter being opened is reported to the listener's onItemDeleted with that entry.
		tocListener.onItemDeleted(entry);
	}

	public BookDetailsView getBookDetailsView() {
		return bookDetailsView;
	}

	@Override
	public void onClick(View widget) {
		// Only the close button is handled; it reports through onConfirm. Other clicks are
		// ignored.
		if (widget.equals(closeButton)) {
			tocListener.onConfirm();

		}
	}

	@Override
	public void onTabChanged(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	@Override
	public View createTabContent(String tag) {
		// Exercises, contributions and instruments views are built from the book itself. Bookmarks
		// use the loaded bookmark list and content map. Every other tag, including SUMMARY_TAG,
		// falls through to the summary view.
		if (tag.equals(EXERCISES_TAG)) {
			ExercisesView contentView = new ExercisesView(getContext(),
					book.getSections());
			contentView.setOnExercisesViewListener(this);
			return contentView;
        } else if (tag.equals(CONTRIBUTIONS_TAG)) {
            ContributionsView contentView = new ContributionsView(getContext(),
                    book.getSections());
            contentView.setOnContributionsViewListener(this);
            return contentView;
        } else if (tag.equals(BOOKMARKS_TAG)) {
            BookmarksView contentView = new BookmarksView(getContext(),
                    bookmarkItems, bookData);
            contentView.setOnBookmarksViewListener(this);
            return contentView;
        } else if (tag.equals(INSTRUMENTS_TAG)) {
			InstrumentsView contentView = new InstrumentsView(getContext(),
					book.getTasks());
			contentView.setOnInstrumentsViewListener(this);
			return contentView;
		} 

		SummaryView contentView = new SummaryView(getContext(), summaryItems,
				bookData);
		contentView.setOnSummaryViewListener(this);
		return contentView;
	}

	@Override
	public void onBookmarkSelected(Bookmark item) {
		// Bookmarks and summary items both jump to their page through onProgress.
		tocListener.onProgress(book, item.getPage());
	}

	@Override
	public void onItemSelected(Comment item) {
		tocListener.onProgress(book, item.getPage());
	}
	
	@Override
	public void onContributionSelected(ElementItem item) {
		// The download dialog opens in place of the element in two cases: an incomplete quiz, or a
		// media element whose first asset reports no need to download. Every other element goes to
		// onStateChanged with its position.
		MediaItem e = item.getElement();
		if ((e.isQuiz() && !e.isComplete()) || (e.isMediaType() && !e.getFirstAsset().needsDownload())) {
			new DownloadManagerDialog(getContext(), this).show();
			return;
		}

		tocListener.onStateChanged(book, e, item.getPosition());
	}

	@Override
	public void onInstrumentSelected(Volume task) {
		// Instruments not yet downloaded open the download dialog. Downloaded ones send their full
		// path with currentPage, which stays 0 until setCurrentPage is called.
		if (!task.isDownloaded()) {
			new DownloadManagerDialog(getContext(), this).show();
		} else {
			tocListener.onChunkReceived(task.getFullPath(), currentPage);
		}
	}
	
	@Override
	public void onGo() {
		tocListener.onItemFinished(book);
	}
	

	/**
	 * Page number passed along when a downloaded instrument is opened.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setOnTocViewListener(DownloadTaskListener listener) {
		this.tocListener = listener;
	}

	
}
