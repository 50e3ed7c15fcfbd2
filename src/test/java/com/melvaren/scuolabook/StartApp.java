package com.melvaren.scuolabook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.scuolabook.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host here: Robolectric plays Android's part. It starts the server
 * stand-in, grants the storage permission as the user would, starts the launcher activity and
 * follows each activity the app starts, printing the texts each screen shows.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dstart.port=8089
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer server = TestServer.start(Integer.getInteger("start.port", 0));
		System.out.println("Server stand-in at " + server.baseUrl());
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
		Intent next = new Intent(application, SplashActivity.class);
		for (int screens = 0; next != null && screens < 5; screens++) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			System.out.println("== " + type.getSimpleName());
			print(activity.getWindow().getDecorView());
			next = shadowOf(application).getNextStartedActivity();
		}
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
