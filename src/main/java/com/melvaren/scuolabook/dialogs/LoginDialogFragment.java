/*
 * Shows a login web page inside an untitled, transparent dialog and watches the cookies the
 * WebView collects. Before loading, it wipes the WebView cache, history and every stored cookie.
 * On each page start and finish it parses the cookie header for the current URL. As soon as a
 * user_cookie entry appears and a listener has been set through setListener, its decoded value
 * goes to the listener and the dialog dismisses itself; without a listener the cookie is ignored
 * and the dialog stays open. Back presses are disabled, so the close button or a captured cookie
 * ends it.
 */
package com.melvaren.scuolabook.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.network2.StoreClient;

import java.net.URLDecoder;
import java.util.HashMap;

public class LoginDialogFragment extends DialogFragment {
	public interface LoginListener {
		void onUserCookie(String userCookie);
	}

	private static final String TAG = LoginDialogFragment.class.getSimpleName();

	WebView webView;
	ProgressBar progressBar;

	private LoginListener listener;

	/**
	 * Removes every cookie from the shared CookieManager, not only this page's. API 22 and later
	 * remove and flush directly, while older releases wrap the removal in a CookieSyncManager
	 * start, stop and sync so the change reaches storage.
	 */
	@SuppressLint("NewApi")
	public static void clearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	/**
	 * Splits a header such as "a=1; user_cookie=x%20y" on "; " and then on "=", giving {a=1,
	 * user_cookie=x y}. Pieces without "=" are skipped, a repeated name keeps its last value,
	 * values that fail UTF-8 URL decoding are stored raw, and null or empty input yields an empty
	 * map.
	 */
	private static HashMap<String, String> parseCookies(String cookieStr) {
		HashMap<String, String> map = new HashMap<>();
		if (!TextUtils.isEmpty(cookieStr)) {
			String[] cookies = cookieStr.split("; ");
			for (String cookie : cookies) {
				String[] strings = cookie.split("=");
				if (strings.length > 1) {
					try {
						map.put(strings[0], URLDecoder.decode(strings[1], "UTF-8"));
					} catch (Exception e) {
						map.put(strings[0], strings[1]);
					}
				}
			}
		}
		return map;
	}

	public void setListener(LoginListener l) {
		listener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.zainodigitale_login_dialog, container, false);

		View closeView = v.findViewById(R.id.close_button);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		progressBar = (ProgressBar) v.findViewById(R.id.progress);

		webView = (WebView) v.findViewById(R.id.content_view);
		webView.setWebViewClient(new LoginWebViewClient());
		// Clearing before the first load keeps a user_cookie from an earlier session from being
		// reported on the very first page event.
		webView.clearCache(true);
		webView.clearHistory();
		clearCookies(getActivity());

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowContentAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		Log.d(TAG, "Loading: " + "https://www.schoolbooks.example/login_oauth/");
		webView.loadUrl(StoreClient.server("https://www.schoolbooks.example/login_oauth/"));

		setCancelable(false);

		return v;
	}

	private class LoginWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			CookieSyncManager.getInstance().sync();
			HashMap<String, String> map = parseCookies(CookieManager.getInstance().getCookie(url));
			if (map.containsKey("user_cookie") && listener != null) {
				listener.onUserCookie(map.get("user_cookie"));
				dismiss();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			CookieSyncManager.getInstance().sync();
			// Checking when a page starts as well as when it finishes lets a cookie set during a
			// redirect be reported before the following page has loaded.
			HashMap<String, String> map = parseCookies(CookieManager.getInstance().getCookie(url));
			if (map.containsKey("user_cookie") && listener != null) {
				listener.onUserCookie(map.get("user_cookie"));
				dismiss();
			}
			super.onPageStarted(view, url, favicon);
		}
	}
}
