package com.melvaren.scuolabook.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.JavascriptWebviewActivity;
import com.melvaren.scuolabook.activity.WebviewActivity;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.view.StoreLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;


/**
 * Job 18: the pages shown in the web views reach the app's files and save quiz answers through
 * WebBridge, and its answers come back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private Application app;
    private Injector injector;
    private FileStore files;

    private StoreLogin store;

    @Before
    public void setUp() throws Exception {
        store = new StoreLogin();
        app = store.app;
        injector = store.injector;
        files = injector.getInstance(FileStore.class);
    }

    @After
    public void stopServer() throws Exception {
        store.stop();
    }

    /**
     * The URL the bridge is expected to load: for instance, answer("onFile", "testo") gives
     * javascript:SignalAndroid('onFile',`testo`, true); with the result inside a backtick template
     * literal.
     */
    private static String answer(String callback, String result) {
        return String.format("javascript:SignalAndroid('%s',`%s`, true);", callback, result);
    }

    @Test
    public void quizPageReadsFilesAndSavesAnswers() {
        // The user's library is synchronised, then a quiz of book 1001 is opened.
        BookLibrary library = injector.getInstance(BookLibrary.class);
        library.syncLibrary();
        // Sync results come through the main looper, so it is idled before openBook looks the book
        // up.
        StoreLogin.idle();
        BookEntry book = library.openBook("1001");
        MediaItem quiz = new MediaItem(book.getStoragePath(), ElementType.QUIZ, "Quiz", "q1", null, 1, null);
        Intent intent = new Intent(app, JavascriptWebviewActivity.class)
                .putExtra("book_ref", "1001")
                .putExtra("current_page", 3)
                .putExtra("multimedia_content", quiz);
        // Only create() runs, so the bridge must already be registered on the web view by then.
        JavascriptWebviewActivity activity = Robolectric.buildActivity(JavascriptWebviewActivity.class, intent).create().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
        WebBridge bridge = (WebBridge) webView.getJavascriptInterface("Android");

        // The file is written under the app root and asked for by the same relative path, so the
        // bridge must resolve paths against that root.
        files.writeText(LocalFileStore.getRootPath("quiz/q1/data.json"), "{\"q\":1}");
        bridge.getFile("quiz/q1/data.json", "onFile");
        // Answers arrive through the main looper, so it is idled before the loaded URL is read.
        StoreLogin.idle();
        assertEquals(answer("onFile", "{\"q\":1}"), webView.getLastLoadedUrl());

        String answers = "[{\"answer\":\"42\"}]";
        bridge.savequiz("1001", "q1", answers, "onSaved");
        bridge.loadquiz("1001", "q1", "onQuiz");
        // A single idle() follows both calls: the last URL loaded is loadquiz's answer, which must
        // hold the saved JSON unchanged.
        StoreLogin.idle();
        assertEquals(answer("onQuiz", answers), webView.getLastLoadedUrl());

        // A payload that is not a JSON array of answers is dropped.
        bridge.savequiz("1001", "q2", "{answer:", "onSaved");
        bridge.loadquiz("1001", "q2", "onQuiz");
        StoreLogin.idle();
        // With nothing saved for q2, the answer carries an empty result.
        assertEquals(answer("onQuiz", ""), webView.getLastLoadedUrl());
    }

    @Test
    public void html5PageReadsFiles() {
        files.writeText(LocalFileStore.getRootPath("html5/h1/index.html"), "<p>ok</p>");
        files.writeText(LocalFileStore.getRootPath("html5/h1/text.txt"), "testo");
        Intent intent = new Intent(app, WebviewActivity.class)
                .putExtra("url", "file://" + LocalFileStore.getRootPath("html5/h1/index.html"));
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).create();
        WebviewActivity activity = controller.get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The web view is expected as the first child of the activity's content frame.
        ShadowWebView webView = shadowOf((android.webkit.WebView) content.getChildAt(0));
        WebBridge bridge = (WebBridge) webView.getJavascriptInterface("Android");

        bridge.getFile("html5/h1/text.txt", "onFile");
        StoreLogin.idle();
        assertEquals(answer("onFile", "testo"), webView.getLastLoadedUrl());

        // Backticks, a placeholder and a backslash are escaped, so the page gets the text as written.
        files.writeText(LocalFileStore.getRootPath("html5/h1/code.txt"), "`a` ${b} \\c");
        bridge.getFile("html5/h1/code.txt", "onFile");
        StoreLogin.idle();
        // The file holds `a` ${b} \c and the expected result is \`a\` \${b} \\c: a backslash
        // before each backtick and before the $, and the lone backslash doubled (the Java literals
        // show every backslash twice).
        assertEquals(answer("onFile", "\\`a\\` \\${b} \\\\c"), webView.getLastLoadedUrl());

        // Left and shown again, the page still reads a text aloud.
        controller.start().resume().pause().stop().restart().resume();
        // No idle() comes before the check: the text is expected to be spoken during playAudio
        // itself.
        bridge.playAudio("testo", "t1");
        assertEquals("testo", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
