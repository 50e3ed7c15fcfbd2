/*
 * Exposes file, HTML, image and quiz lookups to page JavaScript through @JavascriptInterface
 * methods, plus audio, save and close calls forwarded to the DialogListener. Each lookup reads its
 * data, then dispatchResult wraps it in a SignalAndroid call naming the page's callback and
 * notifies the registered Observers, which must be attached before the page calls in. Android runs
 * these methods on a WebView background thread, so observers are notified on that thread, not the
 * UI thread.
 */
package com.melvaren.scuolabook.web;

import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.listener.DialogListener;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Observable;

/**
 * Handler class for client side JavaScript API.
 * <p/>
 * Results are passed to observers as javascript: URLs.
 */
public class WebBridge extends Observable {
    private static final String TAG = WebBridge.class.getSimpleName();

    private DialogListener dataSource;
    private FileStore fileStore;

    public WebBridge(DialogListener dataSource, FileStore fileStore) {
        this.dataSource = dataSource;
        this.fileStore = fileStore;
    }

    /**
     * Checks the payload by decoding only the quote, space, brace and bracket escapes into a copy
     * and parsing that as a JSON array. For example "[%7B%22a%22:1%7D]" passes and is returned
     * still encoded, while a JSON object or malformed text becomes an empty string.
     */
    private String sanitizeJson(String json) {
        String decoded = json.replaceAll("%22", "\"");
        decoded = decoded.replaceAll("%20", " ");
        decoded = decoded.replaceAll("%7B", "{");
        decoded = decoded.replaceAll("%7D", "}");
        decoded = decoded.replaceAll("%5B", "[");
        decoded = decoded.replaceAll("%5D", "]");

        // drop the payload if the decoded text does not parse as JSON
        try {
            new org.json.JSONArray(new JSONTokener(decoded));
        } catch (org.json.JSONException ignored) {
            json = "";
        }

        // inject in web page source
        json = json.replaceAll("'", "%27");

        return json;
    }

    private void dispatchResult(String callback, String result) {
        // The result goes into a template literal, so its backslashes, backticks and "${" are escaped.
        result = result.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${");
        // For callback "cb" and result "a`b", observers receive
        // javascript:SignalAndroid('cb',`a\`b`, true);.
        String js = String.format("javascript:SignalAndroid('%s',`%s`, true);", callback, result);

        // Observable ignores notifyObservers unless setChanged was called first, so without this
        // line nothing is delivered.
        setChanged();
        notifyObservers(js);
    }

    @JavascriptInterface
    public void getFile(String assetPath, String callback) {
        String fullPath = LocalFileStore.getRootPath(assetPath);
        String content;

        // Any read failure still signals the callback with an empty string, so the page always
        // gets a reply; misses on paths ending in fix.js are not logged.
        try {
            content = fileStore.readText(fullPath);
        } catch (Exception e) {
            if (!assetPath.endsWith("fix.js")) {
                Log.i(TAG, "Cannot load: " + fullPath);
            }

            content = "";
        }

        dispatchResult(callback, content);
    }

    @JavascriptInterface
    public void getHtml(String path, String callback) {
        String result;

        // URLEncoder writes spaces as + and a literal + as %2B, so the replacement below only
        // affects spaces: "a b" becomes "a%20b" for HTML but stays "a+b" for CSS. On failure no
        // callback is signalled, unlike getFile.
        try {
            result = URLEncoder.encode(fileStore.readText(path), "UTF-8");
            if (path.toLowerCase().endsWith(".css")) {
                // do not encode + as space on css files
            } else {
                result = result.replaceAll("\\+", "%20");
            }

            dispatchResult(callback, result);
        } catch (IOException e) {
            Log.i(TAG, "Cannot load: " + path);
        } catch (Exception e) {
            Log.i(TAG, "Cannot decode: " + path);
        }
    }

    @JavascriptInterface
    public void getImage(String imagePath, String callback) {
        String result;

        // Reads the path as given, without the root-path lookup getFile uses, and sends the bytes
        // as unwrapped Base64. A read error partway keeps what was already buffered, so the
        // callback may get a partial or empty image.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            try {
                FileInputStream fis = new FileInputStream(new File(imagePath));

                int read;
                while ((read = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }

                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.i(TAG, "Cannot load: " + imagePath);
            result = "";
        }

        dispatchResult(callback, result);
    }

    @JavascriptInterface
    public void loadquiz(String bookId, String quizId, String callback) {
        Log.d(TAG, String.format("loadQuiz: %s - %s", bookId, quizId));

        // The looked-up quiz text goes through sanitizeJson, so anything that is not a JSON array
        // reaches the page as an empty string.
        String result = dataSource.lookup(bookId, quizId);
        result = sanitizeJson(result);

        dispatchResult(callback, result);
    }

    @JavascriptInterface
    public void openAudioPlayer(String url, String info) {
        Log.d(TAG, String.format("openAudioPlayer: %s - %s", url, info));

        dataSource.onAdd(url, info);
    }

    @JavascriptInterface
    public void savequiz(String data, String quizId, String result, String callback) {
        // The raw result is written to text.json in the storage directory before sanitizing, so
        // that file keeps the text exactly as the page sent it.
        fileStore.writeText(StoragePaths.storageDir + "/text.json", result);

        result = sanitizeJson(result);

        dataSource.onAddEntry(data, quizId, result);
    }

    @JavascriptInterface
    public void playAudio(String url, String info) {
        dataSource.onUpdate(url, info);
    }

    @JavascriptInterface
    public void pauseAudio() {
        dataSource.onSync();
    }

    @JavascriptInterface
    public void stopAudio() {
        dataSource.onClear();
    }

    @JavascriptInterface
    public void close() {
        dataSource.onLoad();
    }
}
