package com.melvaren.scuolabook.network;

import android.os.AsyncTask;

import com.melvaren.scuolabook.callback.RequestListener;
import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.network2.Downloader;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.net.URI;
import java.util.Arrays;

/**
 * Runs one store request off the main thread. Parameters, in order: URI, HTTP method, request
 * type, body, ServerListener, then the extra values of that request type. LOGIN posts the first
 * two extras as user name and password; every other type sends the body with the given method.
 * The reply reaches the RequestListener through onReply (reply first, then the extras); a
 * failed request through onFailed, a cancelled one through onCancelled.
 */
public class RequestTask extends AsyncTask<Object, Void, String> {

    private RequestListener listener;
    private Downloader.RequestType requestType;
    private ServerListener serverListener;
    private Object[] extras;

    public RequestTask(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        URI uri = (URI) params[0];
        Downloader.HttpMethod method = (Downloader.HttpMethod) params[1];
        requestType = (Downloader.RequestType) params[2];
        String body = (String) params[3];
        serverListener = (ServerListener) params[4];
        extras = Arrays.copyOfRange(params, 5, params.length);
        try {
            Downloader downloader = new Downloader();
            if (requestType == Downloader.RequestType.LOGIN) {
                return downloader.login(uri, (String) extras[0], (String) extras[1]);
            }
            return downloader.sendRequest(uri, method, body);
        } catch (Exception e) {
            ViewUtils.handleException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response == null) {
            listener.onFailed(serverListener);
            return;
        }
        Object[] args = new Object[extras.length + 1];
        args[0] = response;
        System.arraycopy(extras, 0, args, 1, extras.length);
        listener.onReply(requestType, serverListener, args);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled(requestType, serverListener);
    }
}
