package com.melvaren.scuolabook.callback;

import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.network2.Downloader;

/**
 * Hears how a store request ended: cancelled, failed without a reply, or replied to (the reply
 * first in args, then the extra request values).
 */
public interface RequestListener {
    void onCancelled(Downloader.RequestType requestType, ServerListener listener);
    void onFailed(ServerListener listener);
    void onReply(Downloader.RequestType requestType, ServerListener listener, Object... args);
}
