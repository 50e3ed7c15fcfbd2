package com.melvaren.scuolabook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DrawingRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.AnnotationDialog;
import com.melvaren.scuolabook.dialogs.BookmarkDialog;
import com.melvaren.scuolabook.menuview.CroppingRightMenuView;
import com.melvaren.scuolabook.menuview.DrawingRightMenuView;
import com.melvaren.scuolabook.menuview.SettingsRightMenuView;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.stackview.DownloadManagerView;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.stackview.TocView;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.view.MultimediaLayerView;
import com.melvaren.scuolabook.view.PdfPageView;
import com.melvaren.scuolabook.widget.BrightnessBarView;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;

/**
 * Jobs 7, 10, 11, 12, 13, 15, 16, 17 and 9's entry: the guide opened from the main screen's slider
 * menu shows its pages in the reader, and the left menu opens each panel, which back closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private ServerFixture server;
	private BookManagerActivity activity;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Before
	public void openGuide() throws Exception {
		ServerFixture.grantStorage();
		// Page renders run in the calling thread; their results arrive through the looper.
		ServerFixture.runTasksInline();
		server = new ServerFixture();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerFixture.logIn(main, ServerFixture.USER, ServerFixture.PASSWORD);
		idle();
		// The slider menu's guide row.
		main.findViewById(R.id.slider_button).performClick();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			TextView title = (TextView) row.findViewById(R.id.menu_slider_item);
			if (title.getText().toString().equals(main.getString(R.string.guide_item_menu))) {
				row.performClick();
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BookManagerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("guide", intent.getStringExtra("book_ref"));

		activity = Robolectric.buildActivity(BookManagerActivity.class, intent).setup().get();
		idle();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PdfReaderView reader() {
		return (PdfReaderView) activity.getView(PdfReaderView.class.getSimpleName());
	}

	private PdfPageView pageView() {
		return (PdfPageView) reader().findViewById(R.id.page_view);
	}

	private String pageNumber() {
		return ((EditText) activity.findViewById(R.id.page_number)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private ViewGroup rightMenu() {
		return (ViewGroup) reader().findViewById(R.id.right_menu_layout);
	}

	private void fling(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void guideShowsItsPagesAndTurnsThem() {
		assertTrue(activity.getCurrentView() instanceof PdfReaderView);
		PdfPageView page = pageView();
		// The first page is rendered and laid inside the view; the layers got its bounds.
		assertTrue(page.getPageRect().getWidth() > 0);
		assertTrue(page.getPageRect().getRight() <= page.getWidth());
		assertEquals("1", pageNumber());

		// A swipe to the left slides to page 2.
		fling(page, page.getWidth() * 0.8f, page.getWidth() * 0.2f);
		idle();
		assertEquals("2", pageNumber());
		// The page number field jumps to a page.
		EditText field = (EditText) activity.findViewById(R.id.page_number);
		field.setText("40");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("40", pageNumber());
		// A swipe to the right goes back one page.
		fling(page, page.getWidth() * 0.2f, page.getWidth() * 0.8f);
		idle();
		assertEquals("39", pageNumber());
		// The seek bar shows the page it is released on.
		SeekBar bar = (SeekBar) reader().findViewById(R.id.seek_bar);
		bar.setProgress(1);
		reader().onStopTrackingTouch(bar);
		idle();
		assertEquals("2", pageNumber());
		// A page the book does not have falls back to the first.
		field.setText("41");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("1", pageNumber());
	}

	@Test
	public void leftMenuOpensEachPanelAndBackClosesIt() {
		click(R.id.toc_menu_item);
		assertTrue(activity.getCurrentView() instanceof TocView);
		back();
		assertTrue(activity.getCurrentView() instanceof PdfReaderView);
		assertFalse(activity.isFinishing());

		click(R.id.download_menu_item);
		assertTrue(activity.getCurrentView() instanceof DownloadManagerView);
		back();
		assertTrue(activity.getCurrentView() instanceof PdfReaderView);

		click(R.id.drawing_menu_item);
		assertTrue(rightMenu().getChildAt(0) instanceof DrawingRightMenuView);
		back();
		assertEquals(View.GONE, rightMenu().getVisibility());
		assertEquals(0, rightMenu().getChildCount());

		// Closed with its own button, the drawing menu saves the page's drawing layer.
		DrawingRepository drawings = RoboGuice.getInjector(activity).getInstance(DrawingRepository.class);
		BookEntry guide = RoboGuice.getInjector(activity).getInstance(BookLibrary.class).openBook("guide");
		assertNull(drawings.loadDrawingsForPage(1, guide).get(0).getData());
		click(R.id.drawing_menu_item);
		rightMenu().getChildAt(0).findViewById(R.id.close_item).performClick();
		idle();
		assertEquals(0, rightMenu().getChildCount());
		assertNotNull(drawings.loadDrawingsForPage(1, guide).get(0).getData());

		click(R.id.cropping_menu_item);
		assertTrue(rightMenu().getChildAt(0) instanceof CroppingRightMenuView);
		back();
		assertEquals(0, rightMenu().getChildCount());

		click(R.id.view_menu_item);
		assertTrue(rightMenu().getChildAt(0) instanceof SettingsRightMenuView);
		// Its multimedia switch hides and shows the page's multimedia icons.
		View multimedia = null;
		ViewGroup layers = (ViewGroup) reader().findViewById(R.id.layers);
		for (int i = 0; i < layers.getChildCount(); i++) {
			if (layers.getChildAt(i) instanceof MultimediaLayerView) {
				multimedia = layers.getChildAt(i);
			}
		}
		assertEquals(View.VISIBLE, multimedia.getVisibility());
		rightMenu().getChildAt(0).findViewById(R.id.multimedia_item).performClick();
		assertEquals(View.GONE, multimedia.getVisibility());
		rightMenu().getChildAt(0).findViewById(R.id.multimedia_item).performClick();
		assertEquals(View.VISIBLE, multimedia.getVisibility());
		// The menu's own close button closes it too.
		rightMenu().getChildAt(0).findViewById(R.id.close_item).performClick();
		idle();
		assertEquals(0, rightMenu().getChildCount());
		// While a right menu is open the left menu is hidden; it is back now.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu_view).getVisibility());

		click(R.id.annotation_menu_item);
		Dialog notes = ShadowDialog.getLatestDialog();
		assertTrue(notes instanceof AnnotationDialog);
		assertTrue(notes.isShowing());
		notes.onBackPressed();
		assertFalse(notes.isShowing());

		click(R.id.bookmark_menu_item);
		Dialog bookmark = ShadowDialog.getLatestDialog();
		assertTrue(bookmark instanceof BookmarkDialog);
		((EditText) bookmark.findViewById(R.id.bookmark_label_text)).setText("Indice");
		bookmark.findViewById(R.id.confirm_button).performClick();
		assertFalse(bookmark.isShowing());
		assertTrue(activity.findViewById(R.id.bookmark_menu_item).isSelected());
	}

	private void goToPage(String page) {
		EditText field = (EditText) activity.findViewById(R.id.page_number);
		field.setText(page);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** Opens the TOC on the given tab and returns that tab's list. */
	private ListView tocTab(String tag) {
		click(R.id.toc_menu_item);
		TabHost tabs = (TabHost) activity.getCurrentView().findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(tag);
		idle();
		return (ListView) tabs.getCurrentView().findViewById(R.id.content);
	}

	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tocListsSummaryAndBookmarksAndPickingOneOpensItsPage() throws Exception {
		// The guide's spine: two summary entries (the guide ships none).
		File spine = new File(LocalFileStore.getBooksPath(ServerFixture.USER, "guide") + "spine.xml");
		spine.getParentFile().mkdirs();
		Files.write(spine.toPath(), ("<spine><sections><section><page>2</page><title>Come leggere</title></section>"
				+ "<section><page>4</page><title>Le note</title></section></sections></spine>").getBytes("UTF-8"));

		goToPage("3");
		click(R.id.bookmark_menu_item);
		Dialog bookmark = ShadowDialog.getLatestDialog();
		((EditText) bookmark.findViewById(R.id.bookmark_label_text)).setText("Segno");
		bookmark.findViewById(R.id.confirm_button).performClick();
		goToPage("1");

		// Five tabs; the bookmarks tab lists the bookmark, and picking it opens page 3.
		ListView bookmarks = tocTab(TocView.BOOKMARKS_TAG);
		TabHost tabs = (TabHost) activity.getCurrentView().findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertTrue(tabs.getTabWidget().getChildTabViewAt(0).isEnabled());
		// The guide has no quizzes, is not an SBI book and has no instruments: those tabs are off.
		for (int i = 1; i <= 3; i++) {
			assertFalse(tabs.getTabWidget().getChildTabViewAt(i).isEnabled());
		}
		assertEquals(1, bookmarks.getAdapter().getCount());
		assertEquals("Segno", rowText(bookmarks, 0, R.id.title));
		bookmarks.performItemClick(null, 0, 0);
		idle();
		assertTrue(activity.getCurrentView() instanceof PdfReaderView);
		assertEquals("3", pageNumber());

		// On its page the left menu's bookmark button deletes it: the TOC no longer lists it.
		assertTrue(activity.findViewById(R.id.bookmark_menu_item).isSelected());
		click(R.id.bookmark_menu_item);
		assertFalse(activity.findViewById(R.id.bookmark_menu_item).isSelected());
		assertEquals(0, tocTab(TocView.BOOKMARKS_TAG).getAdapter().getCount());
		back();

		// The summary tab lists the spine's entries; picking one opens its page.
		ListView summary = tocTab(TocView.SUMMARY_TAG);
		assertEquals(2, summary.getAdapter().getCount());
		assertEquals("Le note", rowText(summary, 1, R.id.title));
		summary.performItemClick(null, 1, 0);
		idle();
		assertTrue(activity.getCurrentView() instanceof PdfReaderView);
		assertEquals("4", pageNumber());

		// A guide file that no longer opens shows the download manager, which picking an entry keeps.
		File pdf = new File(RoboGuice.getInjector(activity).getInstance(BookLibrary.class).openBook("guide").getCurrentLicence().getFullPath());
		byte[] good = Files.readAllBytes(pdf.toPath());
		Files.write(pdf.toPath(), "not a pdf".getBytes("UTF-8"));
		try {
			activity = Robolectric.buildActivity(BookManagerActivity.class, activity.getIntent()).setup().get();
			idle();
			assertTrue(activity.getCurrentView() instanceof DownloadManagerView);
			tocTab(TocView.SUMMARY_TAG).performItemClick(null, 1, 0);
			idle();
			assertTrue(activity.getCurrentView() instanceof DownloadManagerView);
		} finally {
			Files.write(pdf.toPath(), good);
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void twoPagesSettingShowsASpreadAndBrightnessBarSetsTheWindow() {
		goToPage("2");
		click(R.id.view_menu_item);
		View menu = rightMenu().getChildAt(0);
		View twoPages = menu.findViewById(R.id.two_pages);
		// Start from single pages whatever an earlier test left in the setting.
		if (twoPages.isSelected()) {
			twoPages.performClick();
			idle();
		}
		assertFalse(pageView().getDisplayMode());

		twoPages.performClick();
		idle();
		assertTrue(twoPages.isSelected());
		// Page 2 is the left page of the 2-3 spread: the next screen starts at page 4.
		assertTrue(pageView().getDisplayMode());
		PdfPageView page = pageView();
		fling(page, page.getWidth() * 0.8f, page.getWidth() * 0.2f);
		idle();
		assertEquals("4", pageNumber());

		// Single pages again: from page 2 the next screen is page 3.
		goToPage("2");
		twoPages.performClick();
		idle();
		assertFalse(pageView().getDisplayMode());
		fling(page, page.getWidth() * 0.8f, page.getWidth() * 0.2f);
		idle();
		assertEquals("3", pageNumber());
		// Back to the app's default (two pages) for the tests after this one.
		twoPages.performClick();

		// The brightness bar sits in the menu, over 0..255.
		BrightnessBarView brightness = (BrightnessBarView) menu.findViewById(R.id.brightness_bar);
		assertEquals(255, brightness.getMax());
		// Moving it sets the window's brightness.
		brightness.setProgress(51);
		assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void backFromTheReaderClosesTheBook() {
		back();
		assertTrue(activity.isFinishing());
	}
}
