/*
 * Tests NetworkQueue against a local HttpServer. Its handler records each request's path, body and
 * Content-Encoding, blocks on a per-path semaphore until the test releases it, and then answers
 * with the gzip'd path. Blocking lets a test keep five requests running and observe what is held
 * back, linked or cancelled. The test class is the listener and collects completions and
 * cancellations in thread-safe lists. Setup resets AppPreferences' static instance before building
 * the queue. Teardown opens every gate and waits until each sent request has ended before stopping
 * the server.
 */
package unnamed;

import static com.evdelia.webaxn.ui.ActionServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdelia.webaxn.utils.NetworkRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * NetworkQueue against a server that holds each request until the test opens its path, and
 * answers with the path, gzip'd.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest implements NetworkRequest.Listener {

    /**
     * There is one semaphore per path, created with no permits on first use by either the handler
     * or the test, so a release that comes before the request arrives is kept.
     */
    private final Map<String, Semaphore> gates = new ConcurrentHashMap<>();
    private final List<String> arrived = new CopyOnWriteArrayList<>();
    /**
     * A plain list is enough here because only the test thread adds to it.
     */
    private final List<NetworkRequest> sent = new ArrayList<>();
    private final List<NetworkRequest> completed = new CopyOnWriteArrayList<>();
    private final List<NetworkRequest> cancelled = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * These fields are written on server threads and read on the test thread, hence volatile.
     */
    private volatile byte[] body;
    private volatile String encoding;
    /**
     * Set in teardown so that requests arriving late skip the wait.
     */
    private volatile boolean open;
    private HttpServer server;
    private NetworkQueue queue;

    @Before
    public void start() throws IOException {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        queue = new NetworkQueue(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which submit reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            body = exchange.getRequestBody().readAllBytes();
            encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            arrived.add(path);
            try {
                Semaphore gate = gate(path);
                if (!open) {
                    // The wait lasts at most 10 seconds; on timeout the handler answers anyway, so
                    // a forgotten release cannot hang a test.
                    gate.tryAcquire(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(reply)) {
                // The body is the path itself, so each response shows which request it answers.
                gzip.write(path.getBytes());
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, reply.size());
            exchange.getResponseBody().write(reply.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // open is set before the gates are released, so requests that arrive afterwards pass
        // without waiting.
        open = true;
        gates.values().forEach(gate -> gate.release(99));
        // Each request ends exactly once, either completed or cancelled, so the server stops only
        // after every listener call has been made.
        until(() -> completed.size() + cancelled.size() == sent.size());
        server.stop(0);
        threads.shutdownNow();
    }

    @Test
    public void fiveRunAtOnceAndTheSixthStartsWhenOneEnds() {
        // The five requests hold the server. submit returns 1 for each of them and 2 for /6, which
        // does not reach the server while the five run.
        NetworkRequest first = fillFive("/1");
        submit("/6", "6", 2);
        until(() -> arrived.size() == 5);
        assertFalse(arrived.contains("/6"));

        // Finishing /1 frees a slot, and /6 takes it.
        gate("/1").release();
        until(() -> arrived.contains("/6"));
        assertEquals(List.of(first), completed);
    }

    @Test
    public void duplicateIsLinkedToTheRunningRequestAndCompletedWithIt() {
        NetworkRequest primary = fillFive("/a");
        // The duplicate shares key /a with the running request, so it is linked through
        // duplicateOf and sends no HTTP request of its own.
        NetworkRequest duplicate = submit("/a", "/a", 2);
        assertEquals(primary.requestId, duplicate.duplicateOf);

        gate("/a").release();
        until(() -> completed.contains(duplicate));
        assertEquals(List.of(primary, duplicate), completed);
        assertArrayEquals("/a".getBytes(), duplicate.getResponse());
        // Both requests complete with the primary's response, and the server saw /a only once.
        assertEquals(1, Collections.frequency(arrived, "/a"));
    }

    @Test
    public void cancelOfARunningAndAQueuedRequestIsReported() {
        NetworkRequest running = fillFive("/1");
        NetworkRequest queued = submit("/6", "6", 2);
        until(() -> arrived.size() == 5);
        // cancel returns 1 for both the queued and the running request. Both end in state 3 and
        // are reported through onCancelled only.
        assertEquals(1, queue.cancel(queued));
        assertEquals(1, queue.cancel(running));

        // The running /1 is still blocked at the server, so its gate is opened for the worker to
        // finish and report the cancel.
        gate("/1").release();
        until(() -> cancelled.size() == 2);
        assertEquals(3, running.getState());
        assertEquals(3, queued.getState());
        assertTrue(completed.isEmpty());
        assertFalse(arrived.contains("/6"));
    }

    @Test
    public void cancelBeforeTheBackgroundWorkStartsIsReportedAndFreesTheSlot() {
        List<Runnable> held = new ArrayList<>();
        // Holding the executor keeps the AsyncTask bodies from running, so /1 is cancelled before
        // its background work begins.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        NetworkRequest first = fillFive("/1");
        submit("/6", "6", 2);
        assertEquals(1, queue.cancel(first));
        // Once the normal executor is back, /6 reaches the server, which shows that cancelling /1
        // freed its slot.
        ShadowPausedAsyncTask.overrideExecutor(null);
        until(() -> arrived.contains("/6"));
        assertEquals(List.of(first), cancelled);
        // The held bodies run at the end so that their requests also finish before teardown counts
        // them.
        held.forEach(threads::execute);
    }

    @Test
    public void cancelOfARunningOrQueuedRequestCancelsTheRequestsLinkedToIt() {
        NetworkRequest running = fillFive("/a");
        NetworkRequest queued = submit("/q", "/q", 2);
        // Both later submits return 2 because they share a key with the running /a or the queued
        // /q.
        NetworkRequest linkedToRunning = submit("/a", "/a", 2);
        NetworkRequest linkedToQueued = submit("/q", "/q", 2);
        queue.cancel(running);
        queue.cancel(queued);
        gate("/a").release();
        // Cancelling the two primaries also cancels the two requests linked to them, which makes
        // four cancellations.
        until(() -> cancelled.size() == 4);
        assertEquals(3, linkedToRunning.getState());
        assertEquals(3, linkedToQueued.getState());
    }

    @Test
    public void aRequestWithoutKeyIsLinkedToNothing() {
        submit("/n", null, 1);
        // The request after the keyless one has duplicateOf 0, so the null key matched nothing.
        assertEquals(0, submit("/k", "/k", 1).duplicateOf);
    }

    @Test
    public void fallbackWithATlsErrorIsReportedAsOne() {
        NetworkRequest request = new NetworkRequest();
        // The https URL points at the plain http server, so the TLS handshake fails; the test
        // expects completion with state 8.
        request.serverUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        request.listener = this;
        sent.add(request);
        queue.executeFallback(request);
        until(() -> completed.contains(request));
        assertEquals(8, request.getState());
    }

    @Test
    public void gzipBothWays() throws IOException {
        // The gzip setting is stored as the string true in webaxn_prefs before the request is
        // submitted.
        RuntimeEnvironment.getApplication().getSharedPreferences("webaxn_prefs", Context.MODE_PRIVATE)
                .edit().putString("gzip", "true").commit();
        // The release comes before submit; the permit waits in the semaphore until the request
        // arrives.
        gate("/z").release();
        NetworkRequest request = submit("/z", "z", 1);

        until(() -> completed.contains(request));
        assertEquals("gzip", encoding);
        assertArrayEquals("body".getBytes(), new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
        // The gzip'd answer comes back unpacked as the plain path.
        assertArrayEquals("/z".getBytes(), request.getResponse());
    }

    /** Submits a request to path and four others, all of which start. */
    private NetworkRequest fillFive(String path) {
        // The first request uses its path as its key so that later duplicates can link to it; the
        // other four take /2 to /5.
        NetworkRequest request = submit(path, path, 1);
        for (int i = 2; i <= 5; i++) {
            submit("/" + i, "/" + i, 1);
        }
        return request;
    }

    private NetworkRequest submit(String path, String key, int expected) {
        NetworkRequest request = new NetworkRequest();
        request.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        request.requestBody = "body".getBytes();
        request.contentType = 1;
        request.requestKey = key;
        request.listener = this;
        sent.add(request);
        // The value submit returns is checked on every call, so a request that is queued or linked
        // when it should start fails here.
        assertEquals(expected, queue.submit(request));
        return request;
    }

    private Semaphore gate(String path) {
        // computeIfAbsent is atomic on the ConcurrentHashMap, so the handler and the test always
        // get the same semaphore for a path.
        return gates.computeIfAbsent(path, p -> new Semaphore(0));
    }

    private static void until(BooleanSupplier condition) {
        // await polls until the supplier returns a non-null value, so false is mapped to null.
        await(() -> condition.getAsBoolean() ? true : null);
    }

    @Override
    public void onCompleted(NetworkRequest request) {
        completed.add(request);
    }

    @Override
    public void onCancelled(NetworkRequest request) {
        cancelled.add(request);
    }

    /**
     * The empty-queue callback is not used by these tests.
     */
    @Override
    public void onQueueEmpty(Object callbackData) {
    }
}
