/*
 * Builds request URLs for the store's public endpoints and either fetches them on the calling
 * thread or hands them to a RequestTask whose reply comes back through onReply. Every URL except
 * the caller-supplied file-resource URL goes through server(), so one system property redirects
 * them all. On the asynchronous path, runTask packs the URI, HTTP method, request type, body,
 * listener, any extra values and the current TickListener into one array. onReply reads that array
 * back, restores the TickListener, and for most request types checks the reply's errorCode with
 * the session before calling the listener method that matches the type.
 */
package com.melvaren.scuolabook.network2;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.ServerResponseParser;
import com.melvaren.scuolabook.listener.ServerListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.network.RequestTask;
import com.melvaren.scuolabook.callback.RequestListener;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.Arrays;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;

/**
 * Talks to the store server in two ways. The String-returning fetch methods download and return
 * the body from the call itself. The void methods start a RequestTask with this object as its
 * listener, and their results arrive through onReply.
 */
public class StoreClient implements CloudUploader, RequestListener {

    /**
     * Only one TickListener is kept. Each method that takes one overwrites it, and each reply puts
     * back the one of its own request, so while a reply is handled getPending gives its retry.
     */
    private TickListener callback;
    /**
     * Set to the task most recently started by runTask, and set back to null by onReply once a
     * reply's error code has been parsed.
     */
    private RequestTask currentTask;

    /**
     * Filled by field injection and used only by isValidSession to decide whether a server error
     * code ends the dispatch of a reply.
     */
    @Inject
    protected AccountSession session;

    /**
     * Guice calls this constructor and then injects session, so session is not yet set while the
     * constructor runs.
     */
    @Inject
    public StoreClient(Context context) {

    }

    /**
     * Callers pass, in order: URI, HTTP method, request type, body string, listener, then any
     * extra values for that request type. The current TickListener travels after them.
     */
    private void runTask(Object... obj) {
        // The array grows by one slot and the TickListener goes last, so onReply can read it as
        // the final element. For example, five arguments (URI, method, type, body, listener)
        // become six, with the callback at index 5.
        Object[] params = Arrays.copyOf(obj, obj.length + 1);
        params[obj.length] = callback;
        // The task gets this object as its RequestListener, so its results come back through
        // onReply.
        currentTask = new RequestTask(this);
        currentTask.execute(params);
    }

    // Lets the session handle a positive server error code; true stops further dispatch.
    private boolean isValidSession(String errorCode) {

        // A null, "0" or negative code means no error, and dispatch goes on; a code such as "3" is
        // handed to the session. A non-numeric code throws NumberFormatException, which
        // onReply does not catch.
        if (errorCode != null && Integer.parseInt(errorCode) > 0) {
            // The session's boolean is returned unchanged: true means it handled the code and the
            // reply goes no further.
            return session.handleErrorCode(errorCode);
        }
        return false;
    }

    /**
     * The store's literal URLs go through here. With the system property scuolabook.server set
     * (e.g. "http://127.0.0.1:8089"), its value replaces their scheme and host; the path stays.
     */
    public static String server(String url) {
        String server = System.getProperty("scuolabook.server");
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    @Override
    public TickListener getPending() {
        // During onReply this returns the TickListener carried by the reply being handled, because
        // onReply restores it before dispatching. At other times it returns whichever listener the
        // last caller stored.
        return callback;
    }

    @Override
    public String fetchFileResources(String url, String userName, String deviceToken, TickListener callback) {

        this.callback = callback;

        // The values are inserted as they are, without URL encoding. A null becomes the text
        // "null", as in "user_name=null".
        String params = String.format("user_name=%s&device_token=%s", new Object[] {
                userName,
                deviceToken
        });
        try {
            String separator = url.contains("?") ? "&" : "?";
            URI uri = new URI(url + separator + params);
            Downloader downloader = new Downloader();
            // This runs on the calling thread and returns the response body directly, sending an
            // empty body with the GET.
            return downloader.sendRequest(uri, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any of the three caught exceptions, so callers get "" for a malformed URI,
        // a protocol error or an I/O failure alike.
        return "";
    }

    @Override
    public String fetchInstruments(String userId, String sessionId, String deviceToken, String sku, TickListener callback) {
        this.callback = callback;
        // Only the path and query are built here. The host comes from server() in the next step.
        String params = String.format(
            "/store/public/getInstruments?userId=%s&sessionId=%s&deviceToken=%s&sku=%s&plat=android",
            new Object[] {
                userId, sessionId, deviceToken, sku
            });
        try {
            // A value containing a character the URI parser rejects, such as a space, throws
            // URISyntaxException, and the method then returns "".
            URI uri = new URI(server("https://app.textstore.example") + params);
            Downloader downloader = new Downloader();
            return downloader.sendRequest(uri, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onFailed(ServerListener listing) {
        // Failures are passed straight to the request's own listener and do not touch the stored
        // callback.
        listing.onRequestFailed();
    }

    @Override
    public void upload(ServerListener listing, Annotation annotation, String xml) {
        try {
            // xml goes in the body slot that other requests leave empty, and the annotation
            // follows as an extra value.
            runTask(new URI(server("https://app.textstore.example/cloud/public/distributors/textstore/auto/commit")), Downloader.HttpMethod.POST, Downloader.RequestType.COMMIT_ITEMS, xml, listing, annotation);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestJwt(ServerListener listing, String sessionId, TickListener callback) {
        this.callback = callback;

        try {
            // Encoding makes the session id safe inside the query: "a b+c" becomes "a+b%2Bc".
            sessionId = URLEncoder.encode(sessionId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw session id is used unchanged in the URL.
            e.printStackTrace();
        }

        String params = String.format("/store/public/getJWT?json=true&sessionId=%s", new Object[] {
                sessionId
        });
        try {
            // The reply is dispatched as LINK_SCUOLABOOK_NETWORK, which onReply passes to
            // onNetworkLink without the error-code check.
            runTask(new URI(server("https://app.textstore.example") + params), Downloader.HttpMethod.GET, Downloader.RequestType.LINK_SCUOLABOOK_NETWORK, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestProducts(ServerListener listing, String userId, String sessionId, TickListener callback) {
        // The device token comes from ViewUtils rather than from a parameter. The reply is
        // dispatched as GET_MESSAGES and reaches the listener through onMessages.
        String params = String.format(
            "/store/public/getLightLibrary?userId=%s&sessionId=%s&deviceToken=%s&model=%s&osAPI=%s&osVersion=%s&appVersion=%s&plat=android",
            new Object[] {
                userId,
                sessionId,
                ViewUtils.getDeviceToken(),
                ViewUtils.getDeviceModel(),
                ViewUtils.getSdkVersion(),
                ViewUtils.getOsVersion(),
                ViewUtils.getAppVersion()
            });
        this.callback = callback;
        try {
            runTask(new URI(server("https://app.textstore.example") + params), Downloader.HttpMethod.GET, Downloader.RequestType.GET_MESSAGES, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerDevice(ServerListener listing, String userId, String sessionId, String deviceToken) {
        // This method takes no TickListener, so runTask appends whichever one the last caller
        // stored.
        String params = String.format(
            "/store/public/registerDeviceToken?userId=%s&sessionId=%s&deviceToken=%s&model=%s&osAPI=%s&osVersion=%s&plat=android",
            new Object[] {
                userId,
                sessionId,
                deviceToken,
                ViewUtils.getDeviceModel(),
                ViewUtils.getSdkVersion(),
                ViewUtils.getOsVersion()
            });
        try {
            URI url = new URI(server("https://app.textstore.example") + params);
            Log.i("rosetta", "REGISTERURL" + url.getPath());
            runTask(url, Downloader.HttpMethod.GET, Downloader.RequestType.REGISTER_DEVICE, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestFileResources(ServerListener listing, String url, String userName, String deviceToken, TickListener callback) {
        this.callback = callback;

        String params = String.format("user_name=%s&device_token=%s", new Object[] {
                userName,
                deviceToken
        });

        try {
            String separator = url.contains("?") ? "&" : "?";
            // A URISyntaxException here means no task is started and the listener is never called.
            runTask(new URI(url + separator + params), Downloader.HttpMethod.GET, Downloader.RequestType.GET_FILE_RESOURCES, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelled(Downloader.RequestType requestType, ServerListener listing) {
        // Cancellation is forwarded to the request's listener whatever the request type.
        listing.onRequestCancelled();
    }

    @Override
    public void onReply(Downloader.RequestType requestType, ServerListener listing, Object... args) {
        // A null type returns before the callback field is restored, so it keeps its previous
        // value.
        if (requestType == null) {
            return;
        }
        // The first argument must be the response String; anything else throws ClassCastException
        // here.
        String response = (String)args[0];
        // This restores the TickListener that runTask appended for this request, so getPending
        // gives this request's listener while it is dispatched.
        callback = (TickListener) args[args.length - 1];

        try {
            // parseFields reads the response fields. If errorCode is missing, the null result lets
            // isValidSession return false and dispatch continues.
            String errorCode = ServerResponseParser.parseFields(response).get("errorCode");
            // Cleared before dispatch, so a listener that starts a new request leaves that new
            // task in the field.
            currentTask = null;

            switch (requestType) {
                case LOGIN:
                    // When the session handles the error code, the listener is never told about
                    // this reply.
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onLoginReply(response);
                    break;
                case GET_HISTORY:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onHistory(response);
                    break;
                case IS_SESSION_ACTIVE:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onSessionActive(response);
                    break;
                case REGISTER_DEVICE:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onDeviceRegistered(response);
                    break;
                case COMMIT_ITEMS:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    // args[1] is the annotation that upload passed after the listener.
                    listing.onItemsCommitted(response, (Annotation)args[1]);
                    break;
                case GET_FILE_RESOURCES:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onDownloadUrl(response);
                    break;
                case GET_MESSAGES:
                    if (isValidSession(errorCode)) {
                        return;
                    }
                    listing.onMessages(response);
                    break;
                case LINK_SCUOLABOOK_NETWORK:
                    // Network-link and token-login replies reach their listeners even when they
                    // carry an error code.
                    listing.onNetworkLink(response);
                    break;
                case LOGIN_WITH_TOKEN:
                    listing.onTokenLoginReply(response);
                    break;

                default:
                    // Any other request type returns without notifying the listener.
                    return;
            }
        } catch (ParserConfigurationException e) {
            // A parser configuration failure drops the reply silently, and no listener method is
            // called.
            return;
        }
    }

    @Override
    public String fetchBlocks(String userId, String sessionId, String deviceToken, String sku, TickListener callback) {
        this.callback = callback;

        // Built and handled the same way as fetchInstruments, differing only in the endpoint path.
        String params = String.format(
            "/store/public/getBlocks?userId=%s&sessionId=%s&deviceToken=%s&sku=%s&plat=android",
            new Object[] {
                userId, sessionId, deviceToken, sku
            });
        try {
            URI uri = new URI(server("https://app.textstore.example") + params);
            Downloader downloader = new Downloader();
            return downloader.sendRequest(uri, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void checkSessionActive(ServerListener listing, String email, String sessionId, String deviceToken) {
        // The session is identified here by email and a lowercase "sessionid" parameter. With no
        // TickListener parameter, the last stored one travels with the task.
        String params = String.format("/store/public/isSessionActive?email=%s&deviceToken=%s&sessionid=%s", new Object[] {
                email,
                deviceToken,
                sessionId
        });
        try {
            runTask(new URI(server("https://app.textstore.example") + params), Downloader.HttpMethod.GET, Downloader.RequestType.IS_SESSION_ACTIVE, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestLibrary(ServerListener listing, String sessionId, String deviceToken, TickListener callback) {
        this.callback = callback;
        // The reply is dispatched as GET_HISTORY and reaches onHistory. The query also reports
        // device model, memory, storage and screen values read from ViewUtils.
        String params = String.format(
            "/store/public/getHistory?sessionId=%s&deviceToken=%s&wishlist=0&model=%s&osAPI=%s&osVersion=%s&memClass=%s&memMax=%s&sdCard=%s&screenSize=%s&screenDPI=%s&appVersion=%s&plat=android",
            new Object[] {
                sessionId,
                deviceToken,
                ViewUtils.getDeviceModel(),
                ViewUtils.getSdkVersion(),
                ViewUtils.getOsVersion(),
                ViewUtils.getMemoryClass(),
                ViewUtils.getMaxMemory(),
                ViewUtils.isExternalStorageMounted(),
                ViewUtils.getScreenSize(),
                ViewUtils.getDensityDpi(),
                ViewUtils.getAppVersion()
            });
        try {
            runTask(new URI(server("https://app.textstore.example") + params), Downloader.HttpMethod.GET, Downloader.RequestType.GET_HISTORY, "", listing);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loginWithToken(ServerListener listing, String cookie, TickListener callback) {
        this.callback = callback;
        try {
            // Encoded the same way as the session id in requestJwt. The reply is dispatched as
            // LOGIN_WITH_TOKEN, which skips the error-code check.
            cookie = URLEncoder.encode(cookie, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("/store/public/getSessionId?cookie=%s", new Object[] {
                cookie
        });
        try {
            URI uri = new URI(server("https://app.textstore.example") + params);
            runTask(uri, Downloader.HttpMethod.GET, Downloader.RequestType.LOGIN_WITH_TOKEN, "", listing);
            // Logged after runTask has started the task, so it records the path even though the
            // reply has not yet arrived.
            Log.i("rosetta", "login with url " + uri.getPath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String fetchSpine(String userId, String sessionId, String deviceToken, String sku, TickListener callback) {

        this.callback = callback;
        String params = String.format(
            "/store/public/getSpine?userId=%s&sessionId=%s&deviceToken=%s&sku=%s&plat=android",
            new Object[] {
                userId, sessionId, deviceToken, sku
            });

        try {
            URI uri = new URI(server("https://app.textstore.example") + params);
            Log.i("rosetta", uri.getPath());
            Downloader downloader = new Downloader();
            // Synchronous like the other fetch methods, returning "" on any caught failure.
            return downloader.sendRequest(uri, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void login(ServerListener listing, String userName, String password, TickListener callback) {
        this.callback = callback;

        Log.d("textstore", "lgoinff ");
        String params = String.format("/store/public/login", new Object[] {
                userName,
                password,
                ViewUtils.getDeviceToken()
        });
        try {
            // The POST carries an empty body. The lowercased user name and the password follow the
            // listener as extra task values, and the URL is only the login path.
            runTask(new URI(server("https://app.textstore.example") + params), Downloader.HttpMethod.POST, Downloader.RequestType.LOGIN, "", listing, userName.toLowerCase(), password);
        } catch (Exception e) {
            Log.d("textstore", "error ", e);

            e.printStackTrace();
        }
    }

    @Override
    public String fetchAssets(String userId, String sessionId, String deviceToken, String sku, TickListener callback) {

        this.callback = callback;
        String params = String.format(
            "/store/public/getAsset?userId=%s&sessionId=%s&deviceToken=%s&sku=%s&plat=android",
            new Object[] {
                userId, sessionId, deviceToken, sku
            });

        try {
            URI url = new URI(server("https://app.textstore.example") + params);
            Downloader downloader = new Downloader();
            // Same request shape as fetchSpine, against the getAsset endpoint.
            return downloader.sendRequest(url, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public String fetchItems(String userId, String sessionId, String deviceToken, String sku, TickListener callback) {

        this.callback = callback;
        String params = String.format(
            "/store/public/getItems?userId=%s&sessionId=%s&deviceToken=%s&sku=%s&plat=android",
            new Object[] {
                userId, sessionId, deviceToken, sku
            });
        try {
            URI uri = new URI(server("https://app.textstore.example") + params);
            Log.d("rosetta", "getspine: " + uri.getPath() + " ");
            Downloader downloader = new Downloader();
            // Same request shape as fetchSpine, against the getItems endpoint. Failures return "".
            return downloader.sendRequest(uri, Downloader.HttpMethod.GET, "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
