/*
 * Builds the reader's left menu from R.layout.left_menu and forwards each button tap to every
 * registered MenuViewListener, calling one callback per button. RoboGuice injects AccountSession
 * and MetadataController, and the buttons' enabled state comes from them: setBook, setSelectedItem
 * and setNavigationEnabled check whether the session has an account and whether the book is
 * licensed. A book keyed "guide" switches on guide mode, which stops setToolsEnabled from changing
 * the tool buttons. The page number field sends its text to listeners when editing ends with Done.
 * showPageNumberTemporarily shows the back-to-page text and posts a FadeOutTask that hides it
 * three seconds later.
 */
package com.melvaren.scuolabook.menuview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.MetadataController;
import com.melvaren.scuolabook.menuview.listener.MenuViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Volume;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

/**
 * Left side menu of the reader.
 * 
 */
@SuppressLint("NewApi")
public class LeftMenuView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener{
	
	private ImageButton downloadButton;
	private ImageButton tocButton;
	private ImageButton backButton;
	private ImageButton searchButton;
	private ImageButton bookmarkButton;
	private ImageButton drawingButton;
	private ImageButton croppingButton;
	private ImageButton viewButton;
	private ImageButton annotationButton;
	private ImageButton exerciseBookButton;
	private ImageButton aaBookButton;
	private View aaSpacerView;
	private LinearLayout backToPageLayout;
	private TextView backToPageText;
	
	private EditText pageNumberField;
	/**
	 * Copy-on-write, so a listener that registers another listener during a notification loop does
	 * not break the iteration; addListener skips duplicates.
	 */
	private CopyOnWriteArrayList<MenuViewListener> listeners;
	/**
	 * Pending fade posted on this view, or null when none is waiting; run() clears it after
	 * starting the animation.
	 */
	private FadeOutTask fadeOutTask;

	/**
	 * Decides whether setPageNumberVisible(true) also shows backToPageLayout; set by
	 * showPageNumberTemporarily and cleared by setPageNumber.
	 */
	boolean pageNumberShown = false;
	/**
	 * Set only by setBook for the "guide" key; once true, setToolsEnabled leaves the four tool
	 * buttons in whatever state they had.
	 */
	private boolean guideMode = false;
	
	/**
	 * Filled by injectMembers in initViews, so it is usable only after construction.
	 */
	@Inject
	private AccountSession settings;
	
	@Inject
	private MetadataController bookLoader;
	
	public LeftMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public LeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public LeftMenuView(Context context) {
		super(context);
		initViews();
	}
	
	/**
	 * True as soon as one volume from getTasks() is an accessibility edition; a null or empty list
	 * gives false.
	 */
	private boolean hasEnabledEntry(BookEntry book) {
		
		ArrayList<Volume> tasks = book.getTasks();
		
		if (tasks != null) {
			for (Volume volume : tasks) {
				if (volume.isAccessibilityEdition()) {
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * Every constructor runs this. Injection comes first, so settings and bookLoader are ready for
	 * later calls.
	 */
	private void initViews() {
		
		Injector injector = RoboGuice.getInjector(getContext());
		injector.injectMembers(this);
		getLayoutInflater().inflate(R.layout.left_menu, this, true);
		listeners = new CopyOnWriteArrayList<MenuViewListener>();
		
		backButton = (ImageButton) findViewById(R.id.back_menu_item);
		downloadButton = (ImageButton) findViewById(R.id.download_menu_item);
		tocButton = (ImageButton) findViewById(R.id.toc_menu_item);
		searchButton = (ImageButton) findViewById(R.id.search_menu_item);
		annotationButton = (ImageButton) findViewById(R.id.annotation_menu_item);
		bookmarkButton = (ImageButton) findViewById(R.id.bookmark_menu_item);
		drawingButton = (ImageButton) findViewById(R.id.drawing_menu_item);
		croppingButton = (ImageButton) findViewById(R.id.cropping_menu_item);
		viewButton = (ImageButton) findViewById(R.id.view_menu_item);
		exerciseBookButton = (ImageButton) findViewById(R.id.exercise_book_menu_item);
		backToPageLayout = (LinearLayout)findViewById(R.id.back_to_page_menu_item);
		backToPageText = (TextView)findViewById(R.id.back_to_page);
		aaBookButton = (ImageButton) findViewById(R.id.aa_book_menu_item);
		aaSpacerView = findViewById(R.id.aa_spacer_menu_item);
		// INVISIBLE rather than GONE keeps the slot's space; updateForBook is the only code here
		// that reveals these.
		aaBookButton.setVisibility(View.INVISIBLE);
		aaSpacerView.setVisibility(View.INVISIBLE);
		
		pageNumberField = (EditText) findViewById(R.id.page_number);
		// The field takes both listeners: a tap makes it focusable in onClick, and Done in
		// onEditorAction sends its text.
		pageNumberField.setOnEditorActionListener(this);
		pageNumberField.setOnClickListener(this);
		
		// Tools start disabled until setBook, setNavigationEnabled or setSelectedItem enable them.
		tocButton.setEnabled(false);
		searchButton.setEnabled(false);
		annotationButton.setEnabled(false);
		bookmarkButton.setEnabled(false);
		croppingButton.setEnabled(false);
		viewButton.setEnabled(false);
		drawingButton.setEnabled(false);
		backToPageLayout.setVisibility(View.GONE);
		
		annotationButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		tocButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		drawingButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		croppingButton.setOnClickListener(this);
		backToPageLayout.setOnClickListener(this);
		exerciseBookButton.setOnClickListener(this);
		aaBookButton.setOnClickListener(this);

		// the search item is hidden
		searchButton.setVisibility(View.GONE);
	}
	
	/**
	 * Guide mode returns early, so the annotation, bookmark, drawing and cropping buttons keep
	 * their current state.
	 */
	private void setToolsEnabled(boolean enable) {
		
		if (guideMode)
			return;
		
		annotationButton.setEnabled(enable);
		bookmarkButton.setEnabled(enable);
		drawingButton.setEnabled(enable);
		croppingButton.setEnabled(enable);
		
	}

	/**
	 * GONE frees the menu's layout space; listeners are told through onSettingsOpen.
	 */
	public void hideMenu() {
		
		setVisibility(View.GONE);
		
		for (MenuViewListener listener : listeners)
			listener.onSettingsOpen();
		
	}

	/**
	 * Does nothing while the book is downloading. Otherwise it attaches metadata through
	 * bookLoader and shows the aa button and spacer only when the result is licensed and has an
	 * accessibility volume; it never hides them again.
	 */
	public void updateForBook(BookEntry book) {
		
		if (book.isDownloading())
			return;
		
		BookEntry metadata = bookLoader.attachMetadata(book);
		
		if (metadata.isLicensed() && hasEnabledEntry(metadata)) {
			
			aaBookButton.setVisibility(View.VISIBLE);
			aaSpacerView.setVisibility(View.VISIBLE);
			aaBookButton.setEnabled(true);
			aaSpacerView.setEnabled(true);
			
		}
		
	}

	/**
	 * Also makes the page field unfocusable until it is tapped. Tools and the page number are off
	 * when there is no account or the section is DOWNLOAD_MANAGER or TOC. For example, with an
	 * account and READ, tools are enabled and the field is visible; with TOC, tools are disabled
	 * and the field is invisible.
	 */
	public void setSelectedItem(MenuSection readerTabs) {
		
		downloadButton.setSelected(readerTabs == MenuSection.DOWNLOAD_MANAGER);
		tocButton.setSelected(readerTabs == MenuSection.TOC);
		pageNumberField.setFocusable(false);
		pageNumberField.setFocusableInTouchMode(false);
		
		boolean offlineMode = !settings.hasAccount();
		
		// No default case, so every other section keeps the account-based value.
		switch (readerTabs) {
		case DOWNLOAD_MANAGER:
		case TOC:
			offlineMode = true;
			break;
		}
		
		setToolsEnabled(!offlineMode);
		setPageNumberVisible(!offlineMode);
		
	}

	public void addListener(MenuViewListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void setBackEnabled(boolean enable) {
		backButton.setEnabled(enable);
	}

	/**
	 * Makes the menu visible and notifies listeners through onNoteOpen.
	 */
	public void showMenu() {
		
		setVisibility(View.VISIBLE);
		
		for (MenuViewListener listener : listeners)
			listener.onNoteOpen();
		
	}

	public void setNavigationEnabled(boolean enabled) {
		
		tocButton.setEnabled(enabled);
		downloadButton.setEnabled(enabled);
		viewButton.setEnabled(enabled);
		// The exercise book also needs an account, even when navigation is enabled.
		exerciseBookButton.setEnabled(settings.hasAccount() && enabled);
		
	}
	
	/**
	 * Uses the platform fade_out animation shortened to 500 ms; the end listener hides the text
	 * with GONE so it stays hidden after the fade.
	 */
	class FadeOutTask implements Runnable {
		
		private Animation fadeAnimation;
		
		public FadeOutTask() {
			fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			fadeAnimation.setDuration(500);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation  animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					backToPageText.setVisibility(View.GONE);
				}
			});
		}
		
		@Override
		public void run() {
			backToPageText.startAnimation(fadeAnimation);
			// Cleared so a later showPageNumberTemporarily does not try to remove a task that has
			// already run.
			fadeOutTask = null;
		}
	}
	
	/**
	 * Restarts the three-second countdown on each call. For example, a call at 0 ms posts the fade
	 * for 3000 ms; a second call at 2000 ms removes it and posts a new one for 5000 ms, and the
	 * text is gone at 5500 ms.
	 */
	public void showPageNumberTemporarily() {
		
		pageNumberShown = true;
		backToPageText.setVisibility(View.VISIBLE);
		// Cancels a fade already in progress so the text stays fully visible. Its end listener,
		// which would hide the text, is taken off first.
		if (backToPageText.getAnimation() != null) backToPageText.getAnimation().setAnimationListener(null);
		backToPageText.clearAnimation();
		
		if (fadeOutTask != null) {
			removeCallbacks(fadeOutTask);
		}
		
		// pageNumberShown is now true, so this also shows backToPageLayout.
		setPageNumberVisible(true);
		fadeOutTask = new FadeOutTask();
		postDelayed(fadeOutTask, 3000L);
		
	}

	public void setBookmarkSelected(boolean bookmarked) {
		bookmarkButton.setSelected(bookmarked);
	}

	/**
	 * INVISIBLE keeps the field's space when hidden; the back-to-page layout appears only while
	 * pageNumberShown is set.
	 */
	public void setPageNumberVisible(boolean visible) {
		
		if (visible) {
			pageNumberField.setVisibility(View.VISIBLE);
			backToPageLayout.setVisibility(pageNumberShown ? View.VISIBLE : View.GONE);
		} else {
			pageNumberField.setVisibility(View.INVISIBLE);
			backToPageLayout.setVisibility(View.GONE);
		}
		
	}
	
	protected LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Synchronized on this view. Download and TOC hide the page number, the other tool buttons
	 * show it, and back, back-to-page, exercise book and aa leave it unchanged.
	 */
	@Override
	public synchronized void onClick(View v) {
		
		if (v.equals(backButton)) {
			for (MenuViewListener listener : listeners)
				listener.onBookmarkToggle();
		} else if (v.equals(downloadButton)) {
			setPageNumberVisible(false);
			for (MenuViewListener listener : listeners)
				listener.onWordLookup();
		} else if (v.equals(tocButton)) {
			setPageNumberVisible(false);
			for (MenuViewListener listener : listeners)
				listener.onVolumeChange();
		} else if (v.equals(viewButton)) {
			setPageNumberVisible(true);
			for (MenuViewListener listener : listeners)
				listener.onPrevPage();
		} else if (v.equals(drawingButton)) {
			setPageNumberVisible(true);
			for (MenuViewListener listener : listeners)
				listener.onShareClick();
		} else if (v.equals(croppingButton)) {
			setPageNumberVisible(true);
			for (MenuViewListener listener : listeners)
				listener.onZoomIn();
		} else if (v.equals(bookmarkButton)) {
			setPageNumberVisible(true);
			for (MenuViewListener listener : listeners)
				listener.onHighlight();
		} else if (v.equals(annotationButton)) {
			setPageNumberVisible(true);
			for (MenuViewListener listener : listeners)
				listener.onAnnotationClick(v);
		} else if (v.equals(backToPageLayout)) {
			for (MenuViewListener listener : listeners)
				listener.onZoomOut();
		} else if (v.equals(exerciseBookButton)) {
			for (MenuViewListener listener : listeners)
				listener.onNextPage();
		} else if (v.equals(aaBookButton)) {
			for (MenuViewListener listener : listeners)
				listener.onIndexOpen();
		}
		
		// A separate check, since the field is not in the chain above. Tapping it lets it take
		// focus for editing; setSelectedItem and onEditorAction take focusability away again.
		if (v.equals(pageNumberField)) {
			pageNumberField.setFocusable(true);
			pageNumberField.setFocusableInTouchMode(true);
 		}
		
	}

	/**
	 * Reacts only to IME_ACTION_DONE and passes the field's raw text, unparsed, to onSearch.
	 * Returning false lets the default editor handling run as well.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			for (MenuViewListener listener : listeners)
				listener.onSearch(pageNumberField.getText().toString());
			
			InputMethodManager imm = 
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard's visibility.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			
			pageNumberField.setFocusable(false);
			pageNumberField.setFocusableInTouchMode(false);
		}
		
		return false;
	}

	/**
	 * The key is compared ignoring case: "Guide" also enters guide mode and leaves every button
	 * untouched. Otherwise, with an account, a licensed book that is not downloading enables view,
	 * download, TOC and exercise book, then updateForBook runs.
	 */
	public void setBook(BookEntry book) {
		
		if (book.getKey().equalsIgnoreCase("guide")) {
			
			guideMode = true;
			
			return;
		}
		
		boolean licensed = book.isLicensed();
		
		viewButton.setEnabled(licensed);
		downloadButton.setEnabled(!book.isDownloading());
		tocButton.setEnabled(settings.hasAccount() && licensed);
		exerciseBookButton.setEnabled(settings.hasAccount() && licensed);
		
		updateForBook(book);
	}

	/**
	 * Clears pageNumberShown, so the field shows while the back-to-page layout stays hidden.
	 */
	public void setPageNumber(String pageNumber) {
		pageNumberField.setText(pageNumber);
		pageNumberShown = false;
		setPageNumberVisible(true);
	}

	/**
	 * Only DOWNLOAD_MANAGER and TOC are treated specially here.
	 */
	public enum MenuSection {READ, DOWNLOAD_MANAGER, TOC, SETTINGS, DRAWING, BOOKMARK, ALTAACCESSIBILITA};
	
}
