package com.evdelia.webaxn.utils;

import com.evdelia.webaxn.ui.BaseWidget;

import java.util.List;
import java.util.Map;

import unnamed.DisplayMetricsHelper;

/**
 * One HTTP request and, once run, its outcome. NetworkQueue and WidgetUpdater fill in the
 * response. Instances are map keys in NetworkQueue, so equality is identity.
 */
public class NetworkRequest {

    // request kind as used by the page engine (NetworkQueue skips onQueueEmpty for 4, 5, 9, 15, 16)
    public int requestType;
    // 2 means the response is encrypted with the session cookie
    public int contentType;
    public int action;
    // assigned by NetworkQueue.submit, starting at 1
    public long requestId;
    // 0, or the requestId of the identical request whose result this one shares
    public long duplicateOf;
    // requests of content type 1 with equal keys are linked through duplicateOf
    public String requestKey;
    public boolean cancelled;
    public Listener listener;
    // passed to Listener.onQueueEmpty
    public Object callbackData;
    // the widget showing progress for this request, and the index of that progress
    public BaseWidget widget;
    public int widgetIndex;

    public String hwAction;
    public String uniqueId;
    public String iniVersion;
    public String userAgent;
    public boolean cacheEnabled;
    public DisplayMetricsHelper.ScreenMetrics deviceMetrics;
    public long timestamp;
    public int retryCount;
    public String serverUrl;
    public String actionPath;
    public byte[] requestBody;

    private Cache cache;
    // NetworkQueue outcome: 1 ok, 2 failed, 3 cancelled, 5 empty (204/240), 6 302, 7 301/308,
    // 8 SSL error, 9 401
    private int state;
    // WidgetUpdater outcome: 1 ok, 2 failed, 9 401
    private int status;
    /**
     * The raw bytes and responseText are stored separately; setting one leaves the other as it
     * was.
     */
    private byte[] response;
    private String responseText;
    private int responseCode;
    private Map<String, List<String>> headers;
    private String errorMessage;

    /**
     * Nothing is set here; callers fill in the public fields.
     */
    public NetworkRequest() {
    }

    public String getUrl() {
        return serverUrl;
    }

    /**
     * 2 (POST) when there is a body to send, otherwise 1 (GET).
     */
    public int getMethod() {
        // An empty but non-null body still counts as POST.
        return requestBody != null ? 2 : 1;
    }

    public byte[] getBody() {
        return requestBody;
    }

    public byte[] getPostData() {
        return requestBody;
    }

    public int getRequestType() {
        return requestType;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * state is written by NetworkQueue and status by WidgetUpdater. They are independent, so read
     * the one the producer you depend on sets.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Sets the same field as setResponse.
     */
    public void setResponseData(byte[] data) {
        this.response = data;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String text) {
        this.responseText = text;
    }

    /**
     * The HTTP status, or 2 when there was none (network failure).
     */
    public int getResponseCode() {
        // 0 until setResponseCode is called.
        return responseCode;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    /**
     * Response cache of a request, told by NetworkQueue when the body has been sent and when an
     * attempt has ended.
     */
    public interface Cache {

        boolean isEnabled();

        void markSent();

        void finish();
    }

    /**
     * Receives the outcome of requests run by NetworkQueue.
     */
    public interface Listener {

        void onCompleted(NetworkRequest request);

        void onCancelled(NetworkRequest request);

        void onQueueEmpty(Object callbackData);
    }
}
