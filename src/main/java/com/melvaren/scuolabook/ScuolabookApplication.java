/*
 * On creation, sets its static instance and context, registers a memory-trim listener, builds the
 * RoboGuice injector and injects its own fields. Storage setup and the session listener follow
 * only if external-storage write permission is granted. Once scheduleSessionCheck is called, a
 * handler-driven runnable reruns every 30 seconds. The inBackground and currentActivity fields are
 * shared by the periodic check, the trim listener and the forced-logout listener. markForeground
 * clears the background flag, and a hidden UI sets it again.
 */
package com.melvaren.scuolabook;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.melvaren.scuolabook.activity.BaseActivity;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.builder.GuideBookProvider;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.listener.StateListener;
import com.melvaren.scuolabook.roboguice.ScuolabookGuiceModule;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.Date;

import roboguice.RoboGuice;

/**
 * Process-wide holder: exposes itself and its context through statics, and tracks the logout
 * reason, session date and foreground state.
 */
public class ScuolabookApplication extends Application {
	/**
	 * Session lifetime in milliseconds, used by isSessionExpired.
	 */
	private static Integer sessionTimeoutMs = 10000;

	public static ScuolabookApplication instance;
	public static Context appContext;

	@Inject
	private FileStore fileStore;
	@Inject
	private DatabaseAccess database;
	@Inject
	protected AccountSession sessionManager;

	private String logoutReason;
	private Date sessionDate;
	private int activityKey;
	private BaseActivity currentActivity = null;
	/**
	 * Starts true, so no session check or forced logout happens until markForeground is called.
	 */
	private Boolean inBackground = true;
	/**
	 * Built with no looper argument, it binds to the thread that creates the application, so
	 * sessionCheck runs on the main thread.
	 */
	private Handler handler = new Handler();

	// Periodic check, rescheduled on every run
	private Runnable sessionCheck = new Runnable() {
		@Override
		public void run() {
			// The session is checked only when three things hold: there is an account, the app is in
			// the foreground and an activity is registered.
			if (sessionManager.hasAccount() && !inBackground && currentActivity != null) {
				sessionManager.checkSession();
			}

			// Reposting on every run keeps the loop alive even when the check is skipped; only
			// cancelSessionCheck ends it.
			scheduleSessionCheck();
		}
	};

	private boolean hasStoragePermission() {
		return (android.support.v4.content.ContextCompat
				.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
	}

	public static ScuolabookApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return appContext;
	}

	public void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
	}

	public void setLogoutReason(Integer resId) {
		// Null clears the reason so getLogoutReason falls back to the default message; a non-null
		// id is resolved to its text at once.
		logoutReason = (resId == null ? null : getResources().getString(resId));
	}

	/*
	 * Media scanner prevention
	 */
	protected void createNoMediaFile(String dir) {
		String media = dir + "/.nomedia";
		// Written only when absent, so repeated starts leave an existing marker alone; the file is
		// written empty.
		if (!fileStore.isFile2(media)) {
			fileStore.writeText(media, "");
		}
	}

	public void setSessionDate(Date date) {
		sessionDate = date;
	}

	public boolean isSessionExpired() {
		// With no recorded date, the session counts as expired.
		if (sessionDate == null)
			return true;

		long now = new Date().getTime();
		long delta = now - sessionDate.getTime();

		// Example: a date exactly 10000 ms old gives delta == limit and is still valid, while
		// 10001 ms old is expired; a future date gives a negative delta and stays valid.
		return (delta <= sessionTimeoutMs ? false : true);
	}

	protected void initStorage() {
		// Needs the injected database and file store, so it must run after injectMembers in
		// onCreate.
		GuideBookProvider builder = new GuideBookProvider(database, fileStore);
		builder.getGuideBook(appContext);
	}

	public void trackActivity(BaseActivity activity) {
		activityKey = ViewUtils.computeKey(activity);
		ViewUtils.registerActivity(activity);
		ViewUtils.unregisterActivity(activity);
	}

	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public String getLogoutReason() {
		// A null or empty reason yields the not-valid message.
		if (TextUtils.isEmpty(logoutReason))
			return getResources().getString(R.string.session_not_valid);

		return logoutReason;
	}

	public int getActivityKey() {
		return activityKey;
	}

	private class MemoryTrimListener implements ComponentCallbacks2 {
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
		}

		@Override
		public void onLowMemory() {
		}

		@Override
		public void onTrimMemory(int level) {
			// Marking the app as in the background and dropping the activity stops both the
			// periodic check and forced logout until markForeground runs again.
			if (level == TRIM_MEMORY_UI_HIDDEN) {
				inBackground = true;
				currentActivity = null;
			}
		}
	}

	public void markForeground() {
		this.inBackground = false;
	}

	public void scheduleSessionCheck() {
		// Queues a single run of sessionCheck after 30000 ms; the runnable then reposts itself.
		handler.postDelayed(sessionCheck, 30000);
	}

	public void cancelSessionCheck() {
		// Removes any pending run, which ends the loop because only a run reposts it.
		handler.removeCallbacks(sessionCheck);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The statics are set first so code run during injection and storage setup can use
		// getContext and getInstance.
		appContext = getApplicationContext();
		instance = this;

		registerComponentCallbacks(new MemoryTrimListener());

		// Builds the process-wide injector from the default module plus the app module;
		// injectMembers then fills fileStore, database and sessionManager, which the code below
		// needs.
		RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new ScuolabookGuiceModule());
		RoboGuice.getInjector(this).injectMembers(this);
		// Without write permission, storage init, the .nomedia marker and the session listener are
		// all skipped for this process.
		if (hasStoragePermission()) {

			initStorage();
			createNoMediaFile(StoragePaths.storageDir);

			sessionManager.addSessionListener(new StateListener() {
				@Override
				public void onEnable() {

				}

				@Override
				public void onDisable() {
					// Logout is forced only while in the foreground. Clearing the reason makes
					// getLogoutReason return the not-valid string.
					if (!inBackground && currentActivity != null) {
						setLogoutReason(null);
						currentActivity.onForceLogout();
					}
				}
			});
		}
	}
}
