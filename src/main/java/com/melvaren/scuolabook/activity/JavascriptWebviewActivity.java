/*
 * Shows one multimedia item of a book in a WebView. The book comes from the "book_ref" extra, the
 * page from "current_page" (default 1) and the item from "multimedia_content". onCreate configures
 * the WebView, exposes a WebBridge to page scripts as "Android" and observes that bridge, running
 * each script it publishes on the UI thread. loadMultimedia maps the item type to a start page in
 * the PdfAssetCache extract directory, or loads an external link directly. Quiz answers are stored
 * and looked up by book and code through answerStore.
 */
package com.melvaren.scuolabook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import android.support.v4.content.FileProvider;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountStore;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.DialogListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.QuizAnswer;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.view.WebView;
import com.melvaren.scuolabook.web.PdfAssetCache;
import com.melvaren.scuolabook.web.WebBridge;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;

public class JavascriptWebviewActivity extends BaseActivity implements Observer, DialogListener, WebView.OnSizeChangedListener {

	private static final String tag = JavascriptWebviewActivity.class.getSimpleName();
	
	private WebView webView;
	private int currentPage;
	private BookEntry book;
	
	@Inject
	private FileStore fileStore;
	@Inject
	private AccountStore answerStore;
	@Inject
	private BookLibrary bookService;
	
	private PdfAssetCache localFileHelper;

	
	private void reloadJavascript(){
		// Dispatches the page's custom 'orientationchangeAndroid' event and calls
		// keyboard.onStatusChanged(). This runs after a configuration change and when the view
		// grows taller.
		webView.loadUrl("javascript:var e = document.createEvent('Events'); e.initEvent('orientationchangeAndroid', true, false); document.dispatchEvent(e);");
		webView.loadUrl("javascript:keyboard.onStatusChanged();");
	}

	private void loadMultimedia(String bookId, String bookPath, MediaItem data) throws UnsupportedEncodingException {
		String path = null; 
		String start = null;
		
		// GALLERY, DOCUMENT, UPDATE and QUIZ each pick a subfolder and start page; UPDATE reuses
		// doc.html. Any other type throws, and onCreate catches that.
		switch (data.getType()) {
		case GALLERY:
			path = "gallery";
			start = "gallery.html";
			break;
		case DOCUMENT:
			path = "doc";
			start = "doc.html";
			break;
		case EXTERNAL_LINK:
			final String content = data.getUrl();
			// The bridge is removed before an external page loads, so that page cannot reach the
			// "Android" interface.
			webView.removeJavascriptInterface("Android");
			webView.loadUrl(content);
			return;
		case UPDATE:
			path = "update";
			start = "doc.html";
			break;
		case QUIZ:
			path = "quiz";
			start = "quiz.html";
			break;
		default:
			throw new IndexOutOfBoundsException("Undefined type: " + data.getType());
		}
		loadMultimediaPage(bookId, bookPath, data, path, start);
	}

	private void loadMultimediaPage(String bookId, String bookPath, MediaItem data, String path, String start) throws UnsupportedEncodingException {
		String startPage = localFileHelper.getExtractDir() + "/" + start;
		localFileHelper.processFile(startPage);
		String fileName = String.format("/%s?path=%s&id=%s&idbook=%s", start
				, URLEncoder.encode(bookPath + "/" + path, "UTF8")
				, data.getCode()
				, bookId
				);
		
		webView.loadUrl("file://" + localFileHelper.getExtractDir() + fileName);
	}

	@Override
	public void onLoad() {
		finish();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh){
		// Runs only when the new height exceeds the old one.
		if(oh<h){
			reloadJavascript();
		}
	}

	@Override
	public void onAdd(String path, String key) {
		File mediaFile = new File(key.replace("file://", ""));
		Uri mediaUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.melvaren.scuolabook.adapter", mediaFile);
		
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mediaIntent.setDataAndType(mediaUri, "audio/*");
		mediaIntent.putExtra("force_fullscreen", false);
		startActivity(mediaIntent);
	}
	
	@Override
	public void onAddEntry(String pageId, String code, String value) {
		// Each answer is saved with the page from the launching intent.
		QuizAnswer item = new QuizAnswer(book, code, currentPage, value);
		answerStore.saveAccount(item);
	}
	
	@Override
	public void onUpdate(String pageId, String selection) {
		
	}
	
	@Override
	public String lookup(String pageId, String code) {
		QuizAnswer selectedItem = answerStore.loadAccount(book, code);
		// Returns an empty string when no answer is stored for this book and code.
		return selectedItem != null ? selectedItem.getAnswer() : "";
	}

	@Override
	public void onClear() {
				
	}

	@Override
	public void onSync() {
		
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// The observed data must be a String script, or this cast fails. WebView calls must run on
		// the UI thread, and the notification may arrive on another thread.
		final String script = (String)data;
		runOnUiThread(new Runnable() {
			
			@Override
		    public void run() {
		        webView.loadUrl(script);
		    }
		});
	}
    	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		reloadJavascript();
	}
	
	  @SuppressLint ("NewApi")
	  @Override
	  public void onCreate (Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  
		  String ref = getIntent().getStringExtra("book_ref");
		  currentPage = getIntent().getIntExtra("current_page", 1);
		  book = bookService.openBook(ref);
		  final MediaItem multimediaContent = (MediaItem)getIntent().getSerializableExtra("multimedia_content");
		  
		  setContentView(R.layout.javascript_webview);
		  webView = (WebView)findViewById(R.id.webview);
		  webView.setOnWebViewListener(this);
		  webView.requestFocus(android.view.View.FOCUS_DOWN);
		  
		  WebSettings settings = webView.getSettings();
		  settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		  
		  webView.setWebViewClient(new WebViewClient());
		  webView.setWebChromeClient(new WebChromeClient() {
              @Override
              public boolean onConsoleMessage(ConsoleMessage cm) { 
                  if (ViewUtils.isDebugEnabled()) {  
                	  Log.d(tag, cm.message() + " -- From line "  
                               + cm.lineNumber() + " of "  
                               + cm.sourceId() ); 
                  }
                  return true; 
              }
		  }); 
		  
		  settings.setSupportZoom(false);
			String version = Build.VERSION.RELEASE + "";
		  // The user agent is the fixed prefix followed directly by the Android release string,
		  // with no separator.
		  settings.setUserAgentString("alfabook-android" + version);

		  settings.setJavaScriptEnabled(true);
		  settings.setJavaScriptCanOpenWindowsAutomatically(true);

		  settings.setPluginState(WebSettings.PluginState.ON);
		  
		  settings.setAllowFileAccess(true);
		 
		  WebBridge observable = new WebBridge(this, fileStore);
		  
		  // The interface is registered before any page loads, so page scripts can find "Android"
		  // when they start.
		  webView.addJavascriptInterface(observable, "Android");
		  observable.addObserver(this);
		  
		  localFileHelper = PdfAssetCache.getInstance(this, fileStore);
		  // Load failures are only printed, which leaves the WebView empty.
		  try {
	          loadMultimedia(book.getKey(), book.getStoragePath(), multimediaContent);
          } catch (Exception e) {
	          e.printStackTrace();
          }
	  }
	  
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back always finishes the activity. Any other key returns false without calling the
	    // superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	return true;
	    }
	    return false;
	}
}
