package com.melvaren.scuolabook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import com.melvaren.scuolabook.PreferenceStore;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.stackview.PdfReaderView;
import com.melvaren.scuolabook.view.PdfPageView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen logged out: the library holds only the guide, and keeps following the library
 * when the screen comes back (the logged-in library, logout and the slider menu are walked in
 * jobs/LibraryJobsTest and jobs/AccountJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void allowStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// The security advice was acknowledged on an earlier start.
		new PreferenceStore(app).setSecurityOk(true);
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void libraryListsTheGuideWhileShown() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		ListView books = (ListView) controller.get().findViewById(R.id.library_list);
		// Offline and logged out, the library holds the guide.
		assertEquals(1, books.getAdapter().getCount());

		// Back on screen after another activity, it still follows the library.
		controller.pause().stop();
		controller.restart().resume();
		idle();
		assertEquals(1, books.getAdapter().getCount());
	}

	@Test
	public void guideRowOpensTheReaderLoggedOut() {
		ServerFixture.runTasksInline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView books = (ListView) main.findViewById(R.id.library_list);
		books.getAdapter().getView(0, null, books).performClick();
		BookManagerActivity reader = Robolectric.buildActivity(BookManagerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		// Logged out, the guide opens in the reader on its first page, rendered.
		PdfPageView page = (PdfPageView) reader.getView(PdfReaderView.class.getSimpleName()).findViewById(R.id.page_view);
		assertTrue(page.getPageRect().getWidth() > 0);
		assertEquals("1", ((EditText) reader.findViewById(R.id.page_number)).getText().toString());
	}
}
