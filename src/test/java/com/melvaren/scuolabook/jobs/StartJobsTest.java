/*
 * Walks the app's start through SplashActivity three times: with storage permission denied,
 * granted when asked, and already granted, checking which activities are started each time. With
 * permission in place, MainActivity is built from the splash's intent. The test then checks the
 * files it prepares in storage, waits for the old database conversion behind its progress dialog
 * and confirms the security advice. A second MainActivity start then shows no advice. All sections
 * share the application's record of started activities, so each one drains what the previous one
 * left.
 */
package com.melvaren.scuolabook.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvaren.scuolabook.PreferenceStore;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.activity.SplashActivity;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.dialogs.PermissionErrorDialog;
import com.melvaren.scuolabook.dialogs.SecurityAdviseDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the app's start, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void startAsksPermissionThenOpensMainOnceAdvisingSecurity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Storage denied: the error dialog, then the splash finishes.
        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash requests permissions on start; the requested array is reused for the results
        // passed back later.
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] refused = new int[asked.length];
        // Every requested permission is refused.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        denied.onRequestPermissionsResult(101, asked, refused);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof PermissionErrorDialog);
        assertTrue(error.isShowing());
        error.findViewById(R.id.permission_dialog_button).performClick();
        assertFalse(error.isShowing());
        assertTrue(denied.isFinishing());
        // Drains all started intents; the only ones are permission requests, which have no
        // component, so no screen was opened.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());   // only the system's permission request
        }

        // Granted when asked: the system pauses the splash for the request and resumes it after the
        // result; the main screen opens once.
        ActivityController<SplashActivity> asking = Robolectric.buildActivity(SplashActivity.class).setup();
        // The first started intent is the permission request, not the main screen.
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A zero-filled array means PERMISSION_GRANTED for each permission; the result is
        // delivered while the splash is paused, as the system delivers it.
        asking.pause().get().onRequestPermissionsResult(101, asked, new int[asked.length]);
        asking.resume();
        // Advances the clock three seconds so the splash's delayed start of the main screen runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one MainActivity start: resuming after the result does not open it a second
        // time.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Granted: the splash waits, then opens the main screen and finishes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started at once: the main screen waits for the delay.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();

        // The main screen's start creates a .nomedia marker in the storage folder and copies a
        // non-empty manual PDF into the guide folder.
        assertTrue(new File(StoragePaths.storageDir, ".nomedia").isFile());
        assertTrue(new File(StoragePaths.guideDir, "manuale.pdf").length() > 0);
        // The old database conversion runs behind a progress dialog, which its end dismisses.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        ServerFixture.await("old database conversion", () -> !progress.isShowing());
        Dialog advice = securityAdvice();
        assertTrue(advice.isShowing());
        advice.findViewById(R.id.security_dialog_button).performClick();
        assertFalse(advice.isShowing());
        // Confirming the advice stores the security flag in the preferences, which the next start
        // reads.
        assertTrue(new PreferenceStore(app).isSecurityOk());

        // The next start does not advise again.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(securityAdvice());
    }

    /** The security advice among the dialogs shown, or null. */
    private static Dialog securityAdvice() {
        // Returns the first SecurityAdviseDialog among the dialogs shown, or null if none was
        // shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SecurityAdviseDialog).findFirst().orElse(null);
    }
}
