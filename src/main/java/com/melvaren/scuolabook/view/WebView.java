package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.melvaren.scuolabook.storage.ViewUtils;

@SuppressLint("NewApi")
public class WebView extends android.webkit.WebView {

    private OnSizeChangedListener listener;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor enables debugging of web contents, and only in a debuggable build on
     * KitKat or later, where the static call exists. SuppressLint covers that call.
     */
    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ViewUtils.isDebugEnabled()) {
            setWebContentsDebuggingEnabled(true);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The listener is optional and is told of a size change only after the base view has
        // handled it.
        if (listener != null) {
            listener.onSizeChanged(w, h, ow, oh);
        }
    }

    public void setOnWebViewListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int ow, int oh);
    }
}
