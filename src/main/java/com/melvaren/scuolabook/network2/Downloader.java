/*
 * Handles HTTP transfers. downloadFile streams a URL to disk through a temporary ".part" file,
 * reporting progress and checking for cancellation through a DownloadListener. A
 * ConnectionWatchdog timer, rearmed after every chunk, closes the stream and disconnects if 10
 * seconds pass without a new chunk. sendRequest and login go through the Apache HttpClient with a
 * fresh DefaultHttpClient per call, and return the whole response body as a String or null.
 * fetchBytes reads a URL's body fully into memory. The timer field is the only state kept between
 * calls.
 */
package com.melvaren.scuolabook.network2;

import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloader is where you should put all generic methods of post and get
 */
public class Downloader {
    /**
     * Holds the watchdog timer of the current download. downloadFile replaces it on each chunk,
     * cancelling the previous one, so only the latest 10-second countdown can fire.
     */
    private Timer timer;

    /**
     * Selects the branch in sendRequest; only POST and PUT send the payload as a body.
     */
    public enum HttpMethod {
        GET, POST, PUT
    }

    /**
     * We pass from you the minimum bits to build up a request
     *
     */
    public enum RequestType {
        LOGIN, LOGIN_WITH_TOKEN, GET_HISTORY, GET_FILE_RESOURCES, GET_MESSAGES,
        COMMIT_ITEMS, GET_EXERCISES, LINK_SCUOLABOOK_NETWORK, FORCE_LOGOUT, REGISTER_DEVICE, GET_SESSION, IS_SESSION_ACTIVE, ERROR_REPORT
    }

    /**
     * downloadFile polls isCancelled before connecting, on every loop pass and after the loop.
     * onProgress receives the server's Content-Length (-1 when unknown) and the bytes read so far.
     */
    public interface DownloadListener {
        void onProgress(int lengthFile, float total);

        boolean isCancelled();
    }

    /**
     * Only opens the connection and enables input; callers call connect themselves.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = null;
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        return conn;
    }

    @SneakyThrows
    public File downloadFile(DownloadListener listener, String fileToDownload, String destinationPath) {
        try {
            if (listener.isCancelled()) {
                return null;
            }
            URL url = new URL(fileToDownload);
            // Data is written to destinationPath plus ".part" and renamed only after a complete,
            // uncancelled transfer, so destinationPath is only reached by a finished download.
            final String filePathLoading = destinationPath + ".part";
            HttpURLConnection conn = openConnection(url);
            conn.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conn.getContentLength();
            // download the file
            File partFile = new File(filePathLoading);
            // if parent path doesn't exist create it
            partFile.getParentFile().mkdirs();
            // The 8192-byte buffer matches the BufferedInputStream size below.
            byte data[] = new byte[8192];
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(filePathLoading);
            // A directory sitting at the .part path is deleted first. File.delete only succeeds on
            // an empty directory, and the result is just logged.
            if (partFile.isDirectory()) {
                ViewUtils.logEvent("me", "file is directory " + partFile.getPath(), "", "error directory");
                boolean deleted = partFile.delete();
                ViewUtils.logEvent("me", "file directory " + partFile.getPath(), "", "deleted? " + deleted);
            }
            if (!partFile.exists()) {
                partFile.createNewFile();
            }
            float total = 0;
            int count;
            timer = new Timer();
            // The read happens before the cancellation check, so once the listener reports
            // cancellation the chunk just read is dropped without being written.
            while ((count = input.read(data)) != -1 && !listener.isCancelled()) {
                total += count;
                // If the reads return 8192, 8192 and 3616 bytes of a 20000-byte file, the listener
                // gets (20000, 8192), (20000, 16384) and (20000, 20000).
                listener.onProgress(lenghtOfFile, total);
                output.write(data, 0, count);
                // Rearming cancels the old timer and schedules a new watchdog, so it fires only
                // after 10000 ms pass with no completed read.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new ConnectionWatchdog(conn, input), 10000);
            }
            ViewUtils.logEvent("me", "file " + partFile.getPath() + " fine while", "me", "scaricato ok");
            // The flush happens only for an uncancelled transfer; both streams are closed either
            // way.
            if (!listener.isCancelled()) {
                // flushing output
                output.flush();
            }
            // closing conn.streams
            output.close();
            input.close();
            // A cancelled download returns null and leaves the .part file on disk.
            if (listener.isCancelled()) {
                ViewUtils.logEvent("me", "filelist.txt scaricato " + destinationPath, "me", "scaricato ok");
                return null;
            }
            File correct = new File(destinationPath);
            partFile.renameTo(correct);
            // The two true arguments make the file readable for its owner only.
            correct.setReadable(true, true);
            return correct;
        } catch (Exception e) {
            ViewUtils.handleException(e);
            throw e;
        }
    }

    /**
     * Executes one request and returns the whole response body decoded as UTF-8. It returns null
     * when there is no entity or reading the body fails. Each method sends an XML Content-type
     * header; GET sends no body, while POST and PUT send payload encoded as UTF-8.
     */
    @SneakyThrows
    public String sendRequest(URI path, HttpMethod method, String payload) throws IOException {
        HttpUriRequest request = null;
        HttpResponse response = null;
        HttpClient client = new DefaultHttpClient();
        switch (method) {
            case GET:
                request = new HttpGet(path);
                request.setHeader("Content-type", "application/xml;charset=UTF-8");
                // reply
                response = client.execute(request);
                break;
            case POST:
                request = new HttpPost(path);
                request.setHeader("Content-type", "application/xml;charset=UTF-8");
                ((HttpPost) request).setEntity(new StringEntity(payload, "UTF-8"));
                // reply
                response = client.execute(request);
                break;
            case PUT:
                request = new HttpPut(path);
                request.setHeader("Content-type", "application/xml;charset=UTF-8");
                ((HttpPut) request).setEntity(new StringEntity(payload, "UTF-8"));
                // reply
                response = client.execute(request);
                break;
            default:
                break;
        }
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null) {
            try {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // entire stream as one token. An empty body makes next() throw
                // NoSuchElementException, which the last catch turns into null.
                java.util.Scanner s = new java.util.Scanner(responseEntity.getContent(), "UTF-8")
                        .useDelimiter("\\A");
                return s.next();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Posts creds[0] and creds[1] as form-encoded "username" and "password" fields. Fewer than two
     * values throw ArrayIndexOutOfBoundsException, and extra values are ignored. The body is read
     * back as in sendRequest.
     */
    @SneakyThrows
    public String login(URI uri, String... creds) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(uri);
        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", creds[0]));
        nameValuePairs.add(new BasicNameValuePair("password", creds[1]));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        // get the result
        HttpResponse responsePost = client.execute(post);
        HttpEntity responseEntity = responsePost.getEntity();
        if (responseEntity != null) {
            try {
                java.util.Scanner s = new java.util.Scanner(responseEntity.getContent(), "UTF-8")
                        .useDelimiter("\\A");
                return s.next();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Fetch the bytes from a given url
     */
    public byte[] fetchBytes(String urlstring) throws IOException {
        // Collects the whole body in memory in 1024-byte chunks. An HTTP error status makes
        // getInputStream throw IOException.
        URL url = new URL(urlstring);
        HttpURLConnection con = openConnection(url);
        con.connect();
        InputStream is = con.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteChunk = new byte[1024]; // Or whatever size you want to read
        // in at a time.
        int n;
        while ((n = is.read(byteChunk)) != -1) {
            baos.write(byteChunk, 0, n);
        }
        return baos.toByteArray();
    }

    /**
     * Check if there is any data received in the timer timeout else close the
     * streams
     */
    class ConnectionWatchdog extends TimerTask {
        private HttpURLConnection con;
        private InputStream is;

        public ConnectionWatchdog(HttpURLConnection con, InputStream is) {
            this.con = con;
            this.is = is;
        }

        /**
         * Runs on the Timer thread after 10 seconds with no new chunk. It closes the read stream
         * and disconnects, and it disconnects even when close throws.
         */
        public void run() {
            try {
                this.is.close();
            } catch (IOException e) {
                con.disconnect();
            }
            con.disconnect();
        }
    }
}
