package com.melvaren.scuolabook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.scuolabook.PreferenceStore;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.database.DatabaseHelper;
import com.melvaren.scuolabook.database.UserDao;
import com.melvaren.scuolabook.dialogs.LogoutConfirmDialog;
import com.melvaren.scuolabook.model.Bookmark2;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen: the library lists the books while it is shown (job 5's screen side), and the
 * slider menu reports a problem (job 22) and logs out (job 4).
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

	private static void logInEarlier(Application app) {
		UserDao users = new DatabaseHelper(app, new LocalFileStore()).getLookupDao();
		users.openWritable();
		users.insertUser(new Bookmark2("anna.bianchi@scuola.example", "Anna Bianchi", "pw", "session", null));
		users.close();
	}

	private static void clickMenu(MainActivity main, int title) {
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		String text = main.getString(title);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.menu_slider_item)).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu row " + text);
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
	public void sliderMenuReportsAProblemAndLogsOut() {
		logInEarlier(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals("anna.bianchi@scuola.example",
				((TextView) main.findViewById(R.id.username_text)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.login_button).getVisibility());

		clickMenu(main, R.string.report_problem_item_menu);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

		clickMenu(main, R.string.logout_item_menu);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof LogoutConfirmDialog);
		confirm.findViewById(R.id.confirm_button).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.slider_button).getVisibility());
		UserDao users = new DatabaseHelper(app, new LocalFileStore()).getLookupDao();
		users.openReadable();
		assertNull(users.getLoggedUser());
		users.close();
	}
}
