package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.network2.Downloader;

/**
 * onRequestArgs is the onRequest variant that forwards extra request arguments.
 */
public interface RequestListener {
    void onRequest(Downloader.RequestType requestType, ServerListener listener);
    void onResponse(ServerListener listener);
    void onRequestArgs(Downloader.RequestType requestType, ServerListener listener, Object... args);
}
