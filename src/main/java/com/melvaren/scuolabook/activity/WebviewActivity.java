/*
 * Full-screen WebView that loads a local page named by the "url" intent extra and exposes a
 * WebBridge to its scripts under the name "Android". The bridge reaches back in two ways. As an
 * Observable, it sends script strings that update() loads into the page on the UI thread. As a
 * DialogListener, it drives text-to-speech: onUpdate reads decoded text aloud in Italian, onClear
 * stops speech, and onLoad shuts the engine down and closes the screen. The speech engine is
 * created in onCreate before the page loads, so page callbacks find it.
 */
package com.melvaren.scuolabook.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.inject.Inject;
import com.melvaren.scuolabook.listener.DialogListener;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.web.WebBridge;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class WebviewActivity extends BaseActivity implements DialogListener, Observer {
    private static final String TAG = WebviewActivity.class.getSimpleName();
    private android.webkit.WebView webView;
    private TextToSpeech textToSpeech;
    @Inject
    private FileStore fileStore;
    @Override
    public void onLoad() {
        if(textToSpeech != null) {
            // Shut down here as well as in onDestroy, since the screen finishes right after.
            textToSpeech.shutdown();
        }
        finish();
    }
    @Override
    public void onAdd(String param, String type)
	{
		
	}
    @Override
    public void onAddEntry(String id, String img, String lemma) 
	{

	}
    @Override
    public void onUpdate(String string, String id) 
	{
        // Only for logging. It uses the one-argument decode with the platform default charset; the
        // text that is spoken comes from the UTF-8 decode below.
        Log.d(TAG, "string to audiate : " + string + " " + URLDecoder.decode(string));

        try {
            // Example: "ciao%20mondo+bello" becomes "ciao mondo bello". On an encoding error the
            // text is spoken as received.
            string =  URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        if(textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
        try {
            // The engine may not have finished its init callback yet, so the language is set here
            // too when none is reported.
            if(textToSpeech.getLanguage() == null) {
                textToSpeech.setLanguage(Locale.ITALIAN);
            }
            // QUEUE_FLUSH drops anything still queued. Errors from the engine are logged and the
            // text is not spoken.
            textToSpeech.speak(string, TextToSpeech.QUEUE_FLUSH, null);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public String lookup (String pageId, String code) {
    	
		// Always null; the page gets no value for any page and code.
		return null;
    }
    @Override
    public void onSync() {
        Log.d(TAG, "pause");
    }
    @Override
    public void onClear() {
        Log.d(TAG, "sopAudio");
        if (textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "WebviewActivity.onCreate");
        ViewUtils.logEvent("Me", "start WebviewActivity onCreate", "m2", "webview on create");
        webView = new android.webkit.WebView(this);
        webView.setWebViewClient(new android.webkit.WebViewClient());
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ViewUtils.isDebugEnabled()) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setJavaScriptEnabled(true);
        // File pages may read other file URLs but not other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        WebBridge bridge = new WebBridge(this, fileStore);
        bridge.addObserver(this);
        // Registered before loadUrl, so the page's scripts can reach the bridge while they load.
        webView.addJavascriptInterface(bridge, "Android");
        String url = getIntent().getStringExtra("url");
        if (url.startsWith("file:")) {
            url = url.substring(7);
        }
        Log.d(TAG, "Loading: " + url);
        textToSpeech = new TextToSpeech(
				getApplicationContext(), 
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if(status != TextToSpeech.ERROR) {
							// Italian is set only when init succeeds; onUpdate sets it again when
							// the engine reports no language.
							textToSpeech.setLanguage(Locale.ITALIAN);
						}				
					}
				});
        webView.loadUrl("file://" + url);
        ViewUtils.logEvent("Me", "start WebviewActivity onCreate", "m2", "url " + url);
        setContentView(webView);
    }
    
	@Override
	public void update(Observable observable, Object data) {
		// data must be a String or the cast throws. The notification may come off the UI thread,
		// and WebView calls must run on it.
		final String script = (String) data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released at destroy, so the page shown again after a stop still reads aloud.
		if(textToSpeech != null) {
			textToSpeech.shutdown();
		}
	}

}
