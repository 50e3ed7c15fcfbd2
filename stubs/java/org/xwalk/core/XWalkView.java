// Stand-in for Crosswalk's org.xwalk.core.XWalkView: a view that shows the page through the
// platform android.webkit.WebView (JavaScript and file access on, as in Crosswalk).
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    private final WebView webView;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /** Loads content with url as its base when content is given, otherwise the url itself. */
    public void load(String url, String content) {
        if (content != null)
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        else
            webView.loadUrl(url);
    }

    public void onDestroy() {
        webView.destroy();
    }
}
