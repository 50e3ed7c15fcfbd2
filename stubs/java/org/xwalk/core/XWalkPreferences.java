// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences: keeps boolean settings; the only one
// with an effect on the platform WebView is "remote-debugging".
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
        if ("remote-debugging".equals(key))
            WebView.setWebContentsDebuggingEnabled(enabled);
    }
}
