package com.melvaren.scuolabook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvaren.scuolabook.PreferenceStore;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.dialogs.PermissionErrorDialog;
import com.melvaren.scuolabook.dialogs.SecurityAdviseDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 1: the launcher asks for the storage permission, then opens the main screen; the first
 * start copies the guide, makes .nomedia and shows the security advice once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void splashOpensTheMainScreenOnceStorageIsAllowed() {
		grant();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void deniedStorageShowsTheErrorAndCloses() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The permission is asked for; the user refuses it.
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		int[] denied = new int[asked.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		splash.onRequestPermissionsResult(101, asked, denied);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PermissionErrorDialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.permission_dialog_button).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
		// Only the permission request was started, never the main screen.
		for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
			assertEquals(null, started.getComponent());
		}
	}

	@Test
	public void firstStartPreparesStorageAndAdvisesOnce() {
		grant();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(new File(StoragePaths.guideDir + "manuale.pdf").isFile());
		assertTrue(new File(StoragePaths.storageDir + "/.nomedia").isFile());
		Dialog advice = securityAdvice();
		assertTrue(advice.isShowing());
		advice.findViewById(R.id.security_dialog_button).performClick();
		assertFalse(advice.isShowing());
		assertTrue(new PreferenceStore(app).isSecurityOk());

		// The next start does not show it again.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(securityAdvice().isShowing());
	}

	private static Dialog securityAdvice() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof SecurityAdviseDialog) {
				return dialog;
			}
		}
		return new Dialog(RuntimeEnvironment.getApplication());
	}
}
