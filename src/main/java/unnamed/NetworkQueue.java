/*
 * Runs the app's HTTP requests on the AsyncTask thread pool. A request starts directly while fewer
 * than five are active; otherwise it waits in a pending list, and that list releases one request
 * each time a task completes. Each task builds headers from AppPreferences, encrypts and gzips
 * POST bodies, reads and gunzips the reply, and optionally decrypts it. It records the outcome as
 * a state and response code on the NetworkRequest before the listener runs on the main thread.
 * Requests with equal keys are linked through duplicateOf to an earlier requestId, so queued
 * copies get the earlier one's result. FallbackTask sends a single request outside this
 * bookkeeping.
 */
package unnamed;

import android.content.Context;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ProgressRowView;
import com.evdelia.webaxn.ui.ProgressView;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NetworkRequest;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class NetworkQueue {

    /**
     * Maps each running request to its task. A request leaves this map on cancel or in
     * onPostExecute. Its size is the count that hasCapacity checks and that the empty-queue test
     * in onPostExecute reads.
     */
    private ConcurrentHashMap<NetworkRequest, NetworkTask> activeTasks;
    /**
     * Holds requests waiting for a free slot, plus linked duplicates that wait for their primary's
     * result. It is copy-on-write, so the for-each loops here can remove entries while iterating
     * over a snapshot.
     */
    private CopyOnWriteArrayList<NetworkRequest> pendingRequests;
    /**
     * The value is 1 before anything is sent, 2 after a direct start or when pending has nothing
     * startable, and 3 once a request has overflowed into pending. While it is 3, submit queues
     * requests without checking capacity.
     */
    private int queueState;

    /**
     * Source of requestId values. It starts at 0 and the first id handed out is 1, so a
     * duplicateOf of 0 means the request is not linked.
     */
    private long orderCounter;

    private long callCounter;

    /**
     * Used for preferences, display metrics and cookie ciphers, and cast to WebAxnActivity in
     * onProgressUpdate, where a failed cast is swallowed.
     */
    private Context context;

    public NetworkQueue(Context context) {
        this.context = context;
        activeTasks = new ConcurrentHashMap<NetworkRequest, NetworkTask>();
        pendingRequests = new CopyOnWriteArrayList<NetworkRequest>();
        queueState = 1;
    }

    private boolean hasCapacity() {
        // Five is the cap for tasks started through dispatch. With 4 active a request starts; with
        // 5 it goes to pending.
        return activeTasks == null || activeTasks.size() < 5;
    }

    public static HttpURLConnection openConnection(String urlS, boolean useConnPool) throws IOException {

        URL url = new URL(urlS);
        HttpURLConnection conn;

        // Wraps the connection with Firebase Performance instrumentation so request timing is
        // recorded. The value 50000 ms gives 50 seconds each for connecting and for reading.
        conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        conn.setConnectTimeout(50000);
        conn.setReadTimeout(50000);
        // Redirects are not followed, so 301, 302 and 308 reach the response switch and become
        // states 7 or 6, with the headers kept.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private long nextOrder() {
        return ++orderCounter;
    }

    /**
     * Returns the gzip form of data, or null when data is null, because the length lookup throws.
     * Exceptions are printed, not thrown.
     */
    public static byte[] gzipCompress(byte[] data) {

        byte[] compressed = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream zos = null;

        try {
            // The input length is only the initial capacity; the stream grows as needed.
            bos = new ByteArrayOutputStream(data.length);
            zos = new GZIPOutputStream(bos);

            try {
                zos.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing before toByteArray matters: close finishes the deflater and writes the
                // gzip trailer, and without it the bytes would be an incomplete gzip stream.
                zos.close();
            }

            compressed = bos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the inner close as well, and also covers a stream left open when an
            // exception skipped that close.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return compressed;
    }

    /**
     * Inflates a whole gzip byte array in memory. It returns null on null, empty or non-gzip
     * input, because the GZIPInputStream constructor reads the header and throws, and the outer
     * catch prints the error.
     */
    public static byte[] gzipDecompress(byte[] zipped) {

        byte[] decompressed = null;
        ByteArrayInputStream bis = null;
        GZIPInputStream zis = null;

        ByteArrayOutputStream baos = null;

        try {
            bis = new ByteArrayInputStream(zipped);
            zis = new GZIPInputStream(bis);

            try {
                // The read chunk is the smaller of 16384 and the compressed length. A 300-byte
                // input reads 300 bytes at a time; a 40000-byte input reads 16384.
                int size = 16384;
                if (zipped.length <= size) {
                    size = zipped.length;
                }
                final byte[] buffer = new byte[size];
                baos = new ByteArrayOutputStream();

                try {
                    int len;
                    // read returns -1 at the end of the gzip stream; a return of 0 keeps the loop
                    // going.
                    while ((len = zis.read(buffer, 0, size)) > -1) {
                        baos.write(buffer, 0, len);
                    }
                    // Set only after the whole stream is inflated, so an error mid-stream leaves
                    // the result null rather than partial.
                    decompressed = baos.toByteArray();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (baos != null)
                    baos.close();
                zis.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (zis != null)
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return decompressed;
    }

    /**
     * Starts the request on the thread pool when a slot is free, returning 1 and setting state 2.
     * Otherwise it appends the request to pending, returning 2 and setting state 3. The task is
     * mapped before it is started.
     */
    private int dispatch(NetworkRequest request) {

        if (hasCapacity()) {

            NetworkTask task = new NetworkTask();
            activeTasks.put(request, task);
            try {
                // A failure to start is printed, and the call still returns 1.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            queueState = 2;
            return 1;

        } else {

            pendingRequests.add(request);

            queueState = 3;
            return 2;
        }
    }

    /**
     * Starts the first pending request that is not linked to another, removes it from pending, and
     * returns 1. When pending is empty or holds only linked requests, it sets state 2 and returns
     * 3. It starts at most one request per call without checking capacity, and onPostExecute calls
     * it after freeing the finished task's slot.
     */
    private int dispatchPending() {

        if (pendingRequests == null || pendingRequests.isEmpty()) {
            queueState = 2;
            return 3;
        } else {
            for (NetworkRequest request : pendingRequests) {
                // requests linked to a duplicate are completed together with it
                if (request.duplicateOf != 0)
                    continue;

                NetworkTask task = new NetworkTask();
                // Removing inside the for-each is allowed because the copy-on-write iterator walks
                // a snapshot, and the return right after ends the loop.
                pendingRequests.remove(request);
                activeTasks.put(request, task);

                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                return 1;
            }
        }

        // Reached when every pending entry is linked. For example, if pending holds only requests
        // with duplicateOf 7 while request 7 runs, nothing starts and the state drops back to 2.
        queueState = 2;
        return 3;
    }

    /**
     * False when the request has no cache object; otherwise the cache's own enabled flag decides.
     */
    private boolean isCacheable(NetworkRequest request) {
        return request.getCache() != null ? request.getCache().isEnabled() : false;
    }

    /**
     * Touches the cache only when the caller saw it enabled, so the flag computed before the
     * response must be passed back in on every exit path.
     */
    private void finishCache(NetworkRequest request, boolean cache) {
        if (cache)
            request.getCache().finish();

    }

    /**
     * Called right after the POST body is written and the stream closed. GET requests never mark
     * their cache as sent.
     */
    private void markSent(NetworkRequest request) {
        if (request.getCache() != null)
            request.getCache().markSent();
    }


    /**
     * Performs one queued request in doInBackground. It writes every outcome onto the request
     * object and, for most outcomes, onto pending requests linked to it. It then reports through
     * onPostExecute, which also frees the slot and starts the next pending request. The request
     * field is set once the URL check passes, and cancel also sets it, so onCancelled has an
     * object to report.
     */
    private class NetworkTask extends AsyncTask<NetworkRequest, Integer, NetworkRequest> {

        NetworkRequest request;

        public void onPreExecute() {


        }

        @Override
        public NetworkRequest doInBackground(NetworkRequest... params) {

            // A null request or an empty URL is returned unchanged, with no connection opened and
            // no state set.
            NetworkRequest request = params[0];
            Proxy.getDefaultHost();
            Proxy.getDefaultPort();

            if (request == null || TextUtils.isEmpty(request.getUrl())) {
                return request;
            }

            String urlS = request.getUrl();
            // URLs without an http or https scheme are treated as relative and get the
            // serverimageurl property prefixed: img/a.png becomes that base followed by img/a.png.
            if (!urlS.startsWith("http://") && !urlS.startsWith("https://"))
                urlS = AppPreferences.getInstance(context).getProperty("serverimageurl") + urlS;

            this.request = request;
            InputStream is = null;
            DataInputStream content = null;
            HttpURLConnection conn = null;
            BufferedOutputStream os;
            byte[] dataToSend = null;
            CookieCipher cipher = new CookieCipher(context);

            boolean cacheable = false;

            // Method 1 sends no body and method 2 prepares one. Any other method clears the
            // response and returns before a connection is opened.
            switch (request.getMethod()) {
                case 1:
                    break;
                case 2:
                    // Locked on the MiscUtils class so only one task here appends the shared extra
                    // query before it is nulled. If the URL already contains a question mark, the
                    // text goes straight after the existing query with no separator added.
                    synchronized (MiscUtils.class) {
                        if (!TextUtils.isEmpty(MiscUtils.extraQuery) && MiscUtils.extraQueryDisabled == false) {
                            if (!urlS.contains("?"))
                                urlS += "?";
                            urlS += MiscUtils.extraQuery;
                            MiscUtils.extraQuery = null;
                        }
                    }

                    // Encryption type 0 sends the body as is. Any other type encrypts it, passing
                    // true when the key type is 0. Compression comes after encryption, so the gzip
                    // layer wraps the encrypted bytes.
                    if (AppPreferences.getInstance(context).getEncryptionType() != 0) {
                        dataToSend = cipher.encrypt(request.getBody(),
                                AppPreferences.getInstance(context).getKeyType() == 0);
                    } else {
                        dataToSend = request.getBody();
                    }

                    if (AppPreferences.getInstance(context).isGzipEnabled()) {
                        dataToSend = gzipCompress(dataToSend);
                    }
                    break;
                default:
                    request.setResponse(null);
                    return request;
            }

            try {

                // Every request carries the identity and session headers; the unique id is sent
                // under two header names.
                conn = openConnection(urlS, AppPreferences.getInstance(context).useConnectionPool());
                conn.setRequestProperty("Unique-ID", AppPreferences.getInstance(context).getUniqueId());
                conn.setRequestProperty("x-device-token", AppPreferences.getInstance(context).getDeviceToken());
                conn.setRequestProperty("X-Unique-ID", AppPreferences.getInstance(context).getUniqueId());
                conn.setRequestProperty("X-Session-ID", AppPreferences.getInstance(context).getSessionId());

                if (request.getMethod() == 2
                        && AppPreferences.getInstance(context).isGzipEnabled()) {
                    // Set only for POST with gzip enabled, matching the compression of dataToSend
                    // above. Both checks read the same preference, so they agree.
                    conn.setRequestProperty("Content-Encoding", "gzip");


                }
                // Because gzip is requested here, the read path checks Content-Encoding and
                // decompresses the body itself.
                conn.setRequestProperty("Accept-Encoding", "gzip");

                if (AppPreferences.getInstance(context).getProperty("group") != null)
                    conn.setRequestProperty("x-group", AppPreferences.getInstance(context).getProperty("group"));

                if (request.getMethod() == 1) {

                    conn.setRequestMethod("GET");


                } else {

                    String proxy = AppPreferences.getInstance(context).getProperty("serviceproxyurl");
                    if (proxy != null) {
                        String[] parts = proxy.split(":");
                        if (parts.length > 1) {
                            String pHostName = parts[0];
                            int pHostPort = Integer.parseInt(parts[1]);

                        }
                    }

                    conn.setRequestProperty("Content-Type", "application/vnd.wap.wbxml");
                    conn.setRequestProperty("os_version", String.valueOf(OsVersion.getVersion()));
                    // The same agent string is sent in User-Agent and x-user-agent, with the
                    // client version appended after the slash.
                    conn.setRequestProperty("User-Agent", "2.1.1.11868/" + AppPreferences.getInstance(context).getClientVersion());
                    conn.setRequestProperty("x-user-agent", "2.1.1.11868/" + AppPreferences.getInstance(context).getClientVersion());
                    // The X-Cookie describes how the body was encrypted. Key type 0 sends the
                    // cipher's cookie. Any other key type sends the encryption type, a dot and the
                    // key cookie, so type 3 gives 3. followed by that cookie.
                    if (AppPreferences.getInstance(context).getEncryptionType() != 0) {
                        conn.setRequestProperty("X-Cookie",
                                AppPreferences.getInstance(context).getKeyType() == 0 ? cipher.getCookie() : AppPreferences
                                        .getInstance(context).getEncryptionType() + "." + cipher.getKeyCookie());
                    }
                    float density = DisplayMetricsHelper.getInstance(context).getMetrics().getDensity();
                    int densityDpi = DisplayMetricsHelper.getInstance(context).getMetrics().getDensityDpi();
                    // Joins density and density dpi with a semicolon, for example 2.0;320.
                    conn.setRequestProperty("DENSITY", String.valueOf(density) + ";"
                            + String.valueOf(densityDpi));
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    // A null body makes the length lookup throw, and the outer Exception catch
                    // then marks the request failed with code 2.
                    os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(dataToSend, 0, dataToSend.length);
                    os.close();

                    markSent(request);

                }
                // read only once the request is fully sent
                cacheable = isCacheable(request);
                // getResponseCode completes the exchange. The cache is then finished before the
                // code is examined, so every branch below leaves it finished.
                int responseCode = conn.getResponseCode();
                finishCache(request, cacheable);

                // Only 200 falls through to read the body. Every other code sets a state and
                // returns without reading a body.
                switch (responseCode) {
                    case 200:
                        break;
                    case 204:
                    // 204 and 240 carry no body and give state 5 with headers. Linked pending
                    // requests get only the state, not the headers.
                    case 240:
                        request.setState(5);
                        request.setHeaders(conn.getHeaderFields());

                        for (NetworkRequest pending : pendingRequests) {
                            if (pending.duplicateOf != request.requestId) {
                                continue;
                            }
                            pending.setState(5);
                        }
                        return request;
                    case 301:
                    // 301 and 308 give state 7 and 302 gives state 6. The headers and code are
                    // stored, so the redirect target remains available on the request.
                    case 308:
                        request.setState(7);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    case 302:
                        request.setState(6);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    case 401:
                        // 401 becomes state 9 without touching linked requests.
                        request.setState(9);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    default:
                        // Any other code is a failure: state 2, no response, and the HTTP code
                        // kept. The same values are copied to each linked request.
                        request.setState(2);
                        request.setResponse(null);
                        request.setResponseCode(responseCode);

                        for (NetworkRequest pending : pendingRequests) {
                            if (pending.duplicateOf != request.requestId) {
                                continue;
                            }
                            pending.setState(2);
                            pending.setResponse(null);
                            pending.setResponseCode(responseCode);
                        }
                        return request;
                }

                is = new BufferedInputStream(conn.getInputStream());
                content = new DataInputStream(is);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    // The read chunk follows Content-Length up to 16384. A length of 2000 gives a
                    // 2000-byte buffer; a missing header (-1), 0 or 100000 gives 16384. The loop
                    // reads until end of stream, so a wrong length only changes the chunk size.
                    int size = conn.getHeaderFieldInt("Content-Length", -1);
                    if (size <= 0 || size > 16384) {
                        size = 16384;
                    }
                    byte[] buffer = new byte[size];
                    int len;
                    while ((len = content.read(buffer, 0, size)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    dataToSend = baos.toByteArray();

                    // gzip is undone before decryption, mirroring the send side where the body was
                    // encrypted first.
                    if (conn.getHeaderField("Content-Encoding") != null
                            && conn.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip"))
                        dataToSend = gzipDecompress(dataToSend);

                    // Decryption applies only to contentType 2 while a session key and token
                    // exist. If the reply has no X-Cookie, no response is set on this path, and
                    // state 1 is still set below.
                    if (request.contentType == 2
                            && !TextUtils.isEmpty(SessionCookie.getSessionKey())
                            && !TextUtils.isEmpty(SessionCookie.getSessionToken())) {
                        String sCookie = conn.getHeaderField("X-Cookie");

                        if (!TextUtils.isEmpty(sCookie)) {

                            SessionCookie cookie = SessionCookie.fromHeader(context, sCookie);

                            CookieCipher cipher1 = new CookieCipher(cookie);
                            byte[] decrypted = cipher1.decrypt(dataToSend);

                            // A reply that fails to decrypt is reported like a 401, with state 9
                            // and code 401. Request type 9 instead gets the generic failure, state
                            // 2 and code 2. Linked requests always get state 2 and code 2.
                            if (decrypted == null) {

                                request.setResponse(null);
                                if (request.requestType == 9) {
                                    request.setState(2);
                                    request.setResponseCode(2);
                                } else {
                                    request.setState(9);
                                    request.setResponseCode(401);
                                }
                                for (NetworkRequest pending : pendingRequests) {
                                    if (pending.duplicateOf != request.requestId) {
                                        continue;
                                    }
                                    pending.setState(2);
                                    pending.setResponse(null);
                                    pending.setResponseCode(2);
                                }

                                return request;
                            }

                            request.setResponse(decrypted);
                        }
                    } else {
                        request.setResponse(dataToSend);
                    }

                    // Success sets state 1 with the headers and the HTTP code.
                    request.setState(1);
                    request.setHeaders(conn.getHeaderFields());
                    request.setResponseCode(responseCode);

                    // Linked requests get the gunzipped body bytes and the same headers and code.
                    // Their listeners are called later, in onPostExecute.
                    for (NetworkRequest pending : pendingRequests) {
                        if (pending.duplicateOf != request.requestId) {
                            continue;
                        }
                        pending.setState(1);

                        pending.setResponse(dataToSend);
                        pending.setHeaders(conn.getHeaderFields());
                        pending.setResponseCode(responseCode);
                    }


                } catch (Exception e) {
                    // A failure while reading or decrypting the body marks only this request
                    // failed with code 2; linked requests are not updated on this path.
                    request.setState(2);
                    request.setResponse(null);
                    request.setResponseCode(2);
                } finally {
                    try {
                        content.close();
                        is.close();
                    } catch (IOException e) {
                    }

                }

            } catch (IllegalArgumentException e) {
                // Each failure catch first finishes the cache if it was enabled, then marks the
                // request and its linked requests failed with state 2 and code 2.
                finishCache(request, cacheable);
                request.setState(2);
                request.setResponse(null);
                request.setResponseCode(2);

                for (NetworkRequest pending : pendingRequests) {
                    if (pending.duplicateOf != request.requestId) {
                        continue;
                    }
                    pending.setState(2);
                    pending.setResponse(null);
                    pending.setResponseCode(2);
                }
            } catch (SSLException e) {

                finishCache(request, cacheable);
                // For POST, an SSL failure gives state 8. A handshake failure whose message equals
                // the pin-check text also stores that text as the error message. GET gets the
                // generic failure, state 2 with code 2. Linked requests get state 8 in both
                // branches.
                if (request.getMethod() == 2) {

                    if (e instanceof SSLHandshakeException) {
                        if (!TextUtils.isEmpty(e.getMessage())) {
                            if (e.getMessage().equals("Pin verification failed")) {
                                request.setErrorMessage("Pin verification failed");
                            }
                        }
                    }
                    request.setState(8);
                    request.setResponse(null);

                    for (NetworkRequest pending : pendingRequests) {
                        if (pending.duplicateOf != request.requestId) {
                            continue;
                        }
                        pending.setState(8);
                        pending.setResponse(null);
                    }

                } else {

                    request.setState(2);
                    request.setResponse(null);
                    request.setResponseCode(2);
                    for (NetworkRequest pending : pendingRequests) {
                        if (pending.duplicateOf != request.requestId) {
                            continue;
                        }
                        pending.setState(8);
                        pending.setResponse(null);
                    }
                }
            } catch (OutOfMemoryError e1) {
                // An OutOfMemoryError only finishes the cache. The request keeps whatever state it
                // already had, and the error is not rethrown.
                finishCache(request, cacheable);
            } catch (Exception e) {
                finishCache(request, cacheable);
                request.setState(2);
                request.setResponse(null);
                request.setResponseCode(2);

                for (NetworkRequest pending : pendingRequests) {
                    if (pending.duplicateOf != request.requestId) {
                        continue;
                    }
                    pending.setState(2);
                    pending.setResponse(null);
                    pending.setResponseCode(2);
                }
            } finally {
                if (conn != null) {
                    // disconnect runs on every exit from the try, including the early returns in
                    // the response switch.
                    conn.disconnect();
                }
            }
            return request;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            try {

                if (((WebAxnActivity) context).getPageManager().getCurrentPage() != null) {

                    Navigator.pageProgress = Navigator.pageProgress + progress[0];
                    if (Navigator.pageProgress < 95)
                        ((WebAxnActivity) context).getPageManager().getCurrentPage().getProgressBar().setProgress(Navigator.pageProgress);
                }

                if (WebAxnActivity.progressBar != null) {

                    WebAxnActivity.progressValue = WebAxnActivity.progressValue + progress[0];

                    if (WebAxnActivity.progressValue < 95)
                        WebAxnActivity.progressBar.setProgress(WebAxnActivity.progressValue);
                }

            } catch (Exception e) {

            }
        }

        /**
         * Runs on the main thread. Linked requests are completed with their own objects right
         * after the primary and then leave the pending list. Cancelled requests (state 3) pass the
         * cancel on to their linked requests.
         */
        public void onPostExecute(NetworkRequest request) {
            // A null result skips the listener but still frees nothing and drives dispatchPending
            // below.
            if (request == null) {
            } else if (request.listener != null) {

                if (request.getState() == 3) {
                    request.listener.onCancelled(request);
                    cancelLinked(request);
                } else {
                    request.listener.onCompleted(request);

                    // Linked listeners run right after the primary's. Each gets its own request
                    // object, which doInBackground already filled in.
                    for (NetworkRequest pending : pendingRequests) {
                        if (pending.duplicateOf != request.requestId) {
                            continue;
                        }
                        pending.listener.onCompleted(pending);
                        pendingRequests.remove(pending);
                    }

                }
            }

            if (request != null) {
                // The slot is freed before dispatchPending runs, so the activeTasks size tested
                // afterward counts any request that call started.
                activeTasks.remove(request);
            }

            dispatchPending();

            // onQueueEmpty fires only when nothing is running after dispatch, and never for
            // request types 4, 5, 9, 15 or 16. It receives the request's callbackData.
            if (activeTasks.size() == 0 && request != null && request.listener != null) {

                if (!(request.requestType == 4 ||
                        request.requestType == 5 ||
                        request.requestType == 9 ||
                        request.requestType == 15 ||
                        request.requestType == 16)) {

                    request.listener.onQueueEmpty(request.callbackData);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (request != null) {
                request.setResponse(null);
                request.setState(3);
                onPostExecute(request);
            }
        }
    }

    /**
     * Returns 1, 2, 3 and so on, independent of requestId.
     */
    public long nextCallId() {
        return ++callCounter;
    }

    /**
     * Returns -1 for null, 1 when the request started, 2 when it went to pending, and 0 for an
     * unknown queue state. Each accepted request gets the next requestId.
     */
    public int submit(NetworkRequest request) {
        if (request == null) {
            return -1;
        }

        if (request.contentType == 1) {
            // Only the duplicateOf side effect matters to the queue: dispatchPending skips linked
            // requests, and tasks copy results to them.
            hasDuplicate(request);
        }
        switch (queueState) {
            case 1:
            case 2:
                request.requestId = nextOrder();
                return dispatch(request);
            // In state 3 the request is queued even if slots are free; it starts only when a
            // running task finishes.
            case 3:

                request.requestId = nextOrder();
                pendingRequests.add(request);

                return 2;
            default:
        }
        return 0;
    }

    // links the request to an identical queued or running one, so it gets that one's result
    boolean hasDuplicate(NetworkRequest request) {

        boolean dup = false;

        // Pending requests are searched first, then running ones. Only primaries with duplicateOf
        // 0 can be linked to, so a link is always one step. A null requestKey never matches.
        if (pendingRequests != null && pendingRequests.size() > 0) {

            for (NetworkRequest pending : pendingRequests) {

                if (request.requestKey != null && true == request.requestKey.equals(pending.requestKey)
                        && pending.duplicateOf == 0) {
                    dup = true;
                    request.duplicateOf = pending.requestId;
                    break;
                }
            }
        }

        if (!dup) {
            if (activeTasks != null && activeTasks.size() > 0) {

                for (NetworkRequest running : activeTasks.keySet()) {

                    if (request.requestKey != null
                            && true == request.requestKey.equals(running.requestKey) && running.duplicateOf == 0) {
                        dup = true;
                        request.duplicateOf = running.requestId;
                        break;
                    }
                }
            }
        }
        return dup;
    }

    /**
     * Cancels a running request through its task, or removes a still-pending one, returning 1 in
     * both cases. It returns -2 for null, or when the request is neither running with an
     * uncancelled task nor pending.
     */
    public int cancel(NetworkRequest request) {
        if (activeTasks != null && request != null) {

            NetworkTask task = activeTasks.get(request);
            if (task != null && !task.isCancelled()) {
                request.cancelled = true;
                // Setting the task's field covers the case where doInBackground had not stored the
                // request yet, so onCancelled still has a request to report.
                task.request = request;
                // Passing true interrupts the worker thread, and AsyncTask then calls onCancelled
                // on the main thread instead of onPostExecute.
                task.cancel(true);
                activeTasks.remove(request);

                // A widgetIndex below 0 means there is no progress slot. Otherwise a ProgressView
                // or ProgressRowView has that slot's progress cancelled.
                if (request.widget != null && -1 < request.widgetIndex) {
                    if (request.widget instanceof ProgressView) {
                        ((ProgressView) request.widget).cancelProgress(request.widgetIndex);
                    } else if (request.widget instanceof ProgressRowView) {
                        ((ProgressRowView) request.widget).cancelProgress(request.widgetIndex);
                    }
                }
                return 1;
            } else {

                if (pendingRequests != null && pendingRequests.size() > 0) {

                    for (NetworkRequest pending : pendingRequests) {
                        // Matched by identity, not by equals.
                        if (pending == request) {
                            pendingRequests.remove(request);
                            request.setResponse(null);
                            request.setState(3);
                            // The listener callback is posted through mainHandler instead of being
                            // called here, so it runs on the handler's thread after this method
                            // returns.
                            Message msg = mainHandler.obtainMessage();
                            msg.what = 4;
                            msg.obj = request;
                            mainHandler.sendMessage(msg);

                            return 1;
                        }
                    }
                }
            }
        }
        return -2;
    }

    /**
     * Drops waiting requests, linked ones included, without calling any listener or changing
     * queueState.
     */
    public void clearPending() {
        if (pendingRequests != null && pendingRequests.size() > 0) {
            pendingRequests.clear();
        }
    }

    /**
     * A cancel passes on to the requests linked to the request: each is cancelled and leaves the
     * pending list.
     */
    private void cancelLinked(NetworkRequest request) {
        for (NetworkRequest pending : pendingRequests) {
            if (pending.duplicateOf != request.requestId) {
                continue;
            }
            pending.setState(3);
            pending.setResponse(null);
            pending.listener.onCancelled(pending);
            pendingRequests.remove(pending);
        }
    }

    /**
     * Delivers what = 4 (cancel of a queued request and of the requests linked to it) on the
     * thread that built this queue. Returning false lets the message go on to normal handling.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    NetworkRequest request = (NetworkRequest) msg.obj;
                    if (request != null && request.listener != null) {
                        request.listener.onCancelled(request);
                        cancelLinked(request);
                    }
                    break;

            }
            return false;
        }
    });

    /**
     * Sends a single request like NetworkTask but outside the queue. It is not counted in
     * activeTasks, skips the extra query and cache hooks, and on completion calls only the
     * listener. Request types 13 and 17 are always encrypted with the flag true and send X-Cookie
     * as the cipher cookie followed by .4.
     */
    private class FallbackTask extends AsyncTask<NetworkRequest, Integer, NetworkRequest> {

        NetworkRequest request;

        public void onPreExecute() {
        }

        @Override
        protected NetworkRequest doInBackground(NetworkRequest... params) {

            final NetworkRequest request = params[0];

            Proxy.getDefaultHost();
            Proxy.getDefaultPort();

            if (request == null || TextUtils.isEmpty(request.getUrl())) {
                return request;
            }

            String urlS = request.getUrl();

            if (!urlS.startsWith("http://") && !urlS.startsWith("https://"))
                urlS = AppPreferences.getInstance(context).getProperty("serverimageurl") + urlS;

            InputStream is = null;
            DataInputStream content = null;
            HttpURLConnection conn = null;
            BufferedOutputStream os;
            // Starts as the raw body; case 2 replaces it with the encrypted and optionally gzipped
            // form.
            byte[] dataToSend = request.getBody();

            CookieCipher cipher = new CookieCipher(context);

            switch (request.getMethod()) {
                case 1:
                    break;
                case 2:
                    if (AppPreferences.getInstance(context).getEncryptionType() != 0) {
                        if (request.requestType == 13
                                || request.requestType == 17) {
                            dataToSend = cipher.encrypt(request.getBody(), true);
                        } else {
                            dataToSend = cipher.encrypt(request.getBody(),
                                    AppPreferences.getInstance(context).getKeyType() == 0);
                        }
                    } else {
                        dataToSend = request.getBody();
                    }

                    if (AppPreferences.getInstance(context).isGzipEnabled()) {
                        dataToSend = gzipCompress(dataToSend);
                    }
                    break;
                default:
                    request.setResponse(null);
                    return request;
            }

            // onCancelled reports only if this field is set, and nothing else sets it for this
            // task, so an early return above leaves a cancel unreported.
            this.request = request;

            try {

                conn = openConnection(urlS, AppPreferences.getInstance(context).useConnectionPool());
                conn.setRequestProperty("Unique-ID",
                        AppPreferences.getInstance(context).getUniqueId());

                conn.setRequestProperty("x-device-token",
                        AppPreferences.getInstance(context).getDeviceToken());

                conn.setRequestProperty("X-Unique-ID",
                        AppPreferences.getInstance(context).getUniqueId());

                conn.setRequestProperty("X-Session-ID",
                        AppPreferences.getInstance(context).getSessionId());

                if (request.getMethod() == 2
                        && AppPreferences.getInstance(context).isGzipEnabled()) {
                    conn.setRequestProperty("Content-Encoding", "gzip");

                }
                conn.setRequestProperty("Accept-Encoding", "gzip");

                if (AppPreferences.getInstance(context).getProperty("group") != null)
                    conn.setRequestProperty("x-group", AppPreferences.getInstance(context).getProperty("group"));

                if (request.getMethod() == 1) {

                    String proxy = AppPreferences.getInstance(context).getProperty("serviceproxyurl");
                    if (proxy != null) {
                        String[] parts = proxy.split(":");
                        if (parts.length > 1) {
                            String pHostName = parts[0];
                            int pHostPort = Integer.parseInt(parts[1]);

                        }
                    }
                    conn.setRequestMethod("GET");

                } else {

                    String proxy = AppPreferences.getInstance(context).getProperty("serviceproxyurl");
                    if (proxy != null) {
                        String[] parts = proxy.split(":");
                        if (parts.length > 1) {
                            String pHostName = parts[0];
                            int pHostPort = Integer.parseInt(parts[1]);

                        }
                    }
                    conn.setRequestProperty("Content-Type", "application/vnd.wap.wbxml");
                    conn.setRequestProperty("os_version", String.valueOf(OsVersion.getVersion()));
                    conn.setRequestProperty("User-Agent", "2.1.1.11868/" + AppPreferences.getInstance(context).getClientVersion());
                    conn.setRequestProperty("x-user-agent", "2.1.1.11868/" + AppPreferences.getInstance(context).getClientVersion());

                    if (AppPreferences.getInstance(context).getEncryptionType() != 0) {

                        if (request.requestType == 13
                                || request.requestType == 17) {
                            conn.setRequestProperty("X-Cookie",
                                    cipher.getCookie() + ".4");
                        } else {
                            conn.setRequestProperty("X-Cookie",
                                    AppPreferences.getInstance(context).getKeyType() == 0 ? cipher
                                            .getCookie() : AppPreferences.getInstance(context).getEncryptionType()
                                            + "." + cipher.getKeyCookie());
                        }
                    }
                    float density = DisplayMetricsHelper.getInstance(context).getMetrics().getDensity();
                    int densityDpi = DisplayMetricsHelper.getInstance(context).getMetrics().getDensityDpi();
                    conn.setRequestProperty("DENSITY", String.valueOf(density) + ";"
                            + String.valueOf(densityDpi));

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(dataToSend, 0, dataToSend.length);
                    os.close();
                }

                // No cache step here. The switch matches NetworkTask's, except that the default
                // failure is not copied to linked requests.
                int responseCode = conn.getResponseCode();

                switch (responseCode) {

                    case 200:
                        break;

                    case 204:
                    case 240:
                        request.setState(5);
                        request.setHeaders(conn.getHeaderFields());

                        for (NetworkRequest pending : pendingRequests) {
                            if (pending.duplicateOf != request.requestId) {
                                continue;
                            }
                            pending.setState(5);

                        }
                        return request;
                    case 302:
                        request.setState(6);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    case 301:
                    case 308:
                        request.setState(7);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    case 401:
                        request.setState(9);
                        request.setHeaders(conn.getHeaderFields());
                        request.setResponseCode(responseCode);
                        return request;
                    default:

                        request.setState(2);
                        request.setResponse(null);
                        request.setResponseCode(responseCode);
                        return request;
                }

                is = new BufferedInputStream(conn.getInputStream());
                content = new DataInputStream(is);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    int size = conn.getHeaderFieldInt("Content-Length", -1);
                    if (size <= 0 || size > 16384) {
                        size = 16384;
                    }
                    byte[] buffer = new byte[size];
                    int len;
                    while ((len = content.read(buffer, 0, size)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    dataToSend = baos.toByteArray();

                    if (conn.getHeaderField("Content-Encoding") != null
                            && conn.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip"))
                        dataToSend = gzipDecompress(dataToSend);

                    // A failed decrypt is always state 2 with code 2 here, with no mapping to 401.
                    if (request.contentType == 2
                            && !TextUtils.isEmpty(SessionCookie.getSessionKey())
                            && !TextUtils.isEmpty(SessionCookie.getSessionToken())) {

                        String sCookie = conn.getHeaderField("X-Cookie");

                        if (!TextUtils.isEmpty(sCookie)) {

                            SessionCookie cookie = SessionCookie.fromHeader(context, sCookie);

                            CookieCipher cipher1 = new CookieCipher(cookie);
                            byte[] decrypted = cipher1.decrypt(dataToSend);

                            if (decrypted == null) {
                                request.setResponse(null);
                                request.setState(2);
                                request.setResponseCode(2);

                                for (NetworkRequest pending : pendingRequests) {
                                    if (pending.duplicateOf != request.requestId) {
                                        continue;
                                    }
                                    pending.setState(2);
                                    pending.setResponse(null);
                                    pending.setResponseCode(2);
                                }
                                return request;
                            }

                            request.setResponse(decrypted);
                        }
                    } else {
                        request.setResponse(dataToSend);
                    }

                    // On this path linked requests are not given the success result.
                    request.setState(1);
                    request.setHeaders(conn.getHeaderFields());
                    request.setResponseCode(responseCode);

                } catch (Exception e) {
                    request.setState(2);
                    request.setResponse(null);
                    request.setResponseCode(2);
                } finally {
                    try {
                        content.close();
                        is.close();
                    } catch (IOException e) {
                    }

                }

            } catch (IllegalArgumentException e) {
                request.setState(2);
                request.setResponse(null);
                request.setResponseCode(2);
            } catch (SSLException e) {
                // Every SSL failure, GET or POST, becomes state 8 with no error message stored.
                request.setState(8);
                request.setResponse(null);
            } catch (OutOfMemoryError e1) {
            } catch (Exception e) {
                request.setState(2);
                request.setResponse(null);
                request.setResponseCode(2);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return request;
        }

        /**
         * Leaves activeTasks, pending dispatch and onQueueEmpty untouched, so the queue's state is
         * unaffected by this task.
         */
        public void onPostExecute(NetworkRequest request) {
            if (request != null && request.listener != null) {

                if (request.getState() == 3) {
                    request.listener.onCancelled(request);
                } else {
                    request.listener.onCompleted(request);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (request != null) {
                request.setResponse(null);
                request.setState(3);
                onPostExecute(request);
            }

        }

    }

    /**
     * Starts a FallbackTask on the shared thread pool regardless of queue capacity; a failure to
     * start is only printed.
     */
    public void executeFallback(NetworkRequest request) {
        FallbackTask task = new FallbackTask();
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
