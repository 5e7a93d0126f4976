/*
 * Refreshes home-screen widgets with data fetched from a server. requestUpdate builds a type-2,
 * action-24 request from stored preferences and the current session, and performRequest sends it:
 * it may encrypt and compress the body, then decrypts the reply with the cookie the server
 * returns. parseResponse pulls one text string out of the rendered WBXML reply. requestUpdate
 * URI-decodes that text and parses it as JSON into a WidgetInfo, which renderResult applies to the
 * shared RemoteViews; every other outcome ends in showLastUpdated. Both display paths finish in
 * updateAppWidgets, which pushes that one RemoteViews to every widget instance of the provider
 * chosen by widgetType.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.ui.AppWidget;
import com.evdelia.webaxn.ui.AppWidgetMedium;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NetworkRequest;
import com.evdelia.webaxn.utils.WidgetInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

/**
 * An instance holds the state for one refresh: the views it fills and the widget type that selects
 * both the layout ids and the provider class used.
 */
public class WidgetUpdater {

    /**
     * Used for preferences, display metrics and the session in requestUpdate and performRequest;
     * the display helpers take their own context parameter, which requestUpdate fills with this
     * field.
     */
    private Context context;
    /**
     * One RemoteViews object that every display method edits in place and then pushes unchanged to
     * all widget ids, so settings made by earlier calls stay on it unless later calls overwrite
     * them.
     */
    private RemoteViews views;
    /**
     * 2 selects the widget17 ids and AppWidgetMedium, 1 selects the widget23 ids and AppWidget;
     * with any other value the display methods set nothing and push nothing.
     */
    private int widgetType;

    /**
     * Only stores the arguments; no work happens until requestUpdate is called.
     */
    public WidgetUpdater(Context context, RemoteViews views, int widgetType) {
        this.context = context;
        this.views = views;
        this.widgetType = widgetType;
    }

    // ------------------------------
    // Set click action for view
    // ------------------------------
    private void setClickAction(Context context, int viewId, String action) {
        // The target class and fixed action string form the intent identity that the PendingIntent
        // is matched on.
        Intent intent = new Intent(context, WebAxnActivity.class);
        intent.setAction("com.homewidget.action");

        // When action is empty no extra is added, and because FLAG_UPDATE_CURRENT replaces the
        // extras of the shared PendingIntent, an hwaction set by an earlier call is dropped.
        if (!TextUtils.isEmpty(action))
            intent.putExtra("hwaction", action);

        // Request code 0 and an unchanging intent identity mean every call yields the same
        // PendingIntent; FLAG_UPDATE_CURRENT puts the latest action into its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only the view passed in gets the handler; renderResult picks either the pack row or the
        // pack image box depending on the plan branch.
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }

    // ------------------------------
    // Perform HTTP request
    // ------------------------------
    private NetworkRequest performRequest(NetworkRequest networkRequest) {

        String url = networkRequest.getUrl();
        // This cipher, built from the context, serves the outgoing side: it encrypts the body and
        // supplies the X-Cookie header value. The reply is decrypted by a second cipher built from
        // the cookie the server sends back.
        CookieCipher cookieCipher = new CookieCipher(context);
        byte[] postParams = networkRequest.getPostData();

        // Declared outside the try so the finally block can disconnect on every exit, including
        // the returns inside the catch blocks.
        HttpURLConnection conn = null;

        // Type 2 prepares the body and then falls into the type 1 code that sends. Type 1 sends
        // headers only, with no body and no request method set here. Any other type returns with
        // its response data cleared.
        switch (networkRequest.getRequestType()) {

            case 2:
                if (AppPreferences.getInstance(context).getEncryptionLevel() != 0) {

                    // Only action 24 is encrypted, and only when the encryption level is non-zero.
                    // Compression follows, applied to the ciphertext when there is one.
                    if (networkRequest.action == 24) {
                        postParams = cookieCipher.encrypt(networkRequest.getPostData(), true);
                    }
                }
                // Compression applies to every type-2 body, not only action 24, and runs after any
                // encryption.
                if (AppPreferences.getInstance(context).isGzipEnabled()) {
                    postParams = NetworkQueue.gzipCompress(postParams);
                }
                // fall through to send the request

            case 1:
                try {
                    conn = NetworkQueue.openConnection(url,
                            AppPreferences.getInstance(context).getConnectionSettings());

                    // Unique-ID and X-Unique-ID carry the same stored value.
                    conn.setRequestProperty("Unique-ID", AppPreferences.getInstance(
                            context).getUniqueId());
                    conn.setRequestProperty("x-device-token", AppPreferences
                            .getInstance(context).getDeviceToken());
                    conn.setRequestProperty("X-Unique-ID", AppPreferences.getInstance(
                            context).getUniqueId());
                    conn.setRequestProperty("X-Session-ID", AppPreferences.getInstance(
                            context).getSessionId());
                    // Type 2 bodies are compressed whenever gzip is on, as this header says.
                    if (networkRequest.getRequestType() == 2 && AppPreferences.getInstance(context).isGzipEnabled()) {
                        conn.setRequestProperty("Content-Encoding", "gzip");
                    }
                    // Compressed replies are always accepted, but the reply is only decompressed
                    // when the server's Content-Encoding says gzip.
                    conn.setRequestProperty("Accept-Encoding", "gzip");

                    // The group header is added only when the stored value is non-null; an empty
                    // string is still sent.
                    if (AppPreferences.getInstance(context).getString("group") != null) {
                        conn.setRequestProperty("x-group", AppPreferences.getInstance(
                                context).getString("group"));
                    }

                    // Content type, agent strings, cookie, density and the POST body are all
                    // limited to type-2 requests.
                    if (networkRequest.getRequestType() == 2) {

                        conn.setRequestProperty("Content-Type",
                                "application/vnd.wap.wbxml");

                        // User-Agent and x-user-agent share the same fixed prefix followed by the
                        // stored client info.
                        conn.setRequestProperty("User-Agent",
                                "2.1.1.11868/" + AppPreferences.getInstance(context).getClientInfo());
                        conn.setRequestProperty("x-user-agent",
                                "2.1.1.11868/" + AppPreferences.getInstance(context).getClientInfo());

                        // The cookie is sent under exactly the condition that encrypted the body,
                        // so the server gets X-Cookie only when the body is ciphertext.
                        if (AppPreferences.getInstance(context).getEncryptionLevel() != 0) {

                            if (networkRequest.action == 24) {
                                conn.setRequestProperty(
                                        "X-Cookie",
                                        cookieCipher.getCookie() + ".4");
                            }
                        }

                        // The DENSITY header joins density and width with a semicolon; for
                        // example, density 2.75 and width 1080 give "2.75;1080".
                        float density = DisplayMetricsHelper.getInstance(context).getMetrics().getDensity();
                        int width = DisplayMetricsHelper.getInstance(context).getMetrics().getWidth();
                        String densityVal = String.valueOf(density) + ";"
                                + String.valueOf(width);
                        conn.setRequestProperty("DENSITY", densityVal);

                        // Method and output mode must be set before getOutputStream is called.
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);

                        // Returns an output stream for writing to the server
                        OutputStream os = new BufferedOutputStream(
                                conn.getOutputStream());
                        // postParams is the post data, encrypted for action 24 when the level
                        // says so and compressed when gzip is on. A null body (no session to
                        // encrypt with) would throw here and be caught as status 2.
                        os.write(postParams, 0, postParams.length);
                        // Closing flushes the buffered stream, so every body byte is sent before
                        // the response code is read.
                        os.close();
                    }

                    // Reading the response code completes the exchange; for a type-1 request this
                    // is the point where the request is sent.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {

                        InputStream is = new BufferedInputStream(
                                conn.getInputStream());
                        DataInputStream dis = new DataInputStream(is);
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            int defaultbufferSize = 16384;
                            // Content-Length only sizes the read buffer. A missing header gives -1
                            // and a zero length also fails the > 0 test, so both fall back to
                            // 16384 bytes. For example, a length of 5000 gives a 5000-byte buffer.
                            // The loop reads to end of stream either way, so a wrong length
                            // changes only the chunk size.
                            int responsesize = conn.getHeaderFieldInt(
                                    "Content-Length", -1);
                            byte[] buffer = responsesize > 0 ? new byte[responsesize]
                                    : new byte[defaultbufferSize];
                            for (int bCount = 0; (bCount = dis.read(buffer, 0,
                                    buffer.length)) != -1; ) {
                                bos.write(buffer, 0, bCount);
                            }
                            byte[] responseVal = bos.toByteArray();
                            // The header is compared ignoring case. Decompression happens before
                            // decryption, so compression wraps the ciphertext.
                            if (conn.getHeaderField("Content-Encoding") != null
                                    && conn.getHeaderField("Content-Encoding")
                                    .equalsIgnoreCase("gzip")) {

                                responseVal = NetworkQueue
                                        .gzipDecompress(responseVal);
                            }

                            // The reply's X-Cookie header is parsed into a session cookie, which
                            // builds the cipher that decrypts the body.
                            String cookieinfo = conn.getHeaderField("X-Cookie");
                            // When this header is absent or empty, nothing sets the status or
                            // text. The streams close, the outer finally disconnects, and the
                            // request leaves through the break with the status it came in with.
                            if (!TextUtils.isEmpty(cookieinfo)) {

                                SessionCookie sessionCookie = SessionCookie
                                        .parse(context, cookieinfo);

                                CookieCipher cipher = new CookieCipher(
                                        sessionCookie);

                                byte[] decryptedData = cipher
                                        .decrypt(responseVal);

                                // A null result from decrypt counts as failure, status 2, the same
                                // as a non-200 reply.
                                if (decryptedData != null) {

                                    // Successful decryption
                                    networkRequest.setStatus(1);
                                    networkRequest.setHeaders(conn
                                            .getHeaderFields());
                                    // Status 1 is already set, so it stays 1 even when
                                    // parseResponse finds no text; requestUpdate then falls back
                                    // through its empty-text check.
                                    return parseResponse(networkRequest, decryptedData);

                                } else {
                                    networkRequest.setResponseText(null);
                                    networkRequest.setStatus(2);
                                    return networkRequest;
                                }
                            }

                        } catch (Exception e) {
                            // Any exception while reading, decompressing, parsing the cookie or
                            // decrypting turns into status 2 with no text.
                            networkRequest.setStatus(2);
                            networkRequest.setResponseText(null);
                            return networkRequest;

                        } finally {
                            // Close failures are swallowed so they cannot replace the result
                            // already returned from the try block.
                            try {
                                dis.close();
                                is.close();

                            } catch (IOException ioe) {
                                // close failures are ignored
                            }
                        }

                    } else if (responseCode == 401) {
                        // 401 specifically
                        networkRequest.setStatus(9);
                        // 401 gets its own status, 9, and keeps the headers and response code on
                        // the request for the caller; other errors keep neither.
                        networkRequest.setHeaders(conn.getHeaderFields());
                        networkRequest.setResponseCode(responseCode);
                        networkRequest.setResponseText(null);
                        return networkRequest;

                    } else {
                        // Every other code, including other 2xx codes such as 204, becomes status
                        // 2.
                        networkRequest.setStatus(2);
                        networkRequest.setResponseText(null);
                        return networkRequest;
                    }

                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException clears the response data but leaves the status
                    // as it was.
                    networkRequest.setResponseData(null);
                    return networkRequest;

                } catch (SSLException e) {
                    // SSL failures and running out of memory return the request with no status
                    // change at all.
                    return networkRequest;

                } catch (OutOfMemoryError err) {
                    return networkRequest;

                } catch (Exception e) {
                    // Remaining failures, such as connection or write errors, become status 2.
                    networkRequest.setStatus(2);
                    networkRequest.setResponseText(null);
                    return networkRequest;

                } finally {
                    // Runs after every return in the try and catch blocks, so the connection is
                    // released on all paths.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Reached only after a 200 reply without an X-Cookie header.
                break;
            default:
                // Request types other than 1 and 2 are never sent.
                networkRequest.setResponseData(null);
                return networkRequest;
        }
        return networkRequest;
    }

    // ------------------------------
    // Extract the response text from the parsed document
    // ------------------------------
    private NetworkRequest parseResponse(NetworkRequest req, byte[] postResponseData) {

        try {

            WbxmlDocument document = new WbxmlDocument();

            // The decrypted bytes are loaded as a WBXML document.
            document.load(postResponseData);

            // The document is rendered into the dispatcher, and only the first component of page
            // 0's container is examined afterwards.
            ActionDispatcher engine = new ActionDispatcher(context);
            new DocumentRenderer(new Navigator(context), context, false).render(document, engine);

            // Each level is null-checked. An empty components list still makes get(0) throw, which
            // the catch below absorbs, leaving the text unset.
            if (engine.getPage(0) != null && engine.getPage(0).getContainer() != null) {

                if (engine.getPage(0).getContainer().components != null) {

                    // A type-22 component holds the text directly; a type-0 component is read one
                    // level down.
                    Component component = engine.getPage(0).getContainer().components.get(0);

                    if (component != null) {

                        // type 22 holds the response text, type 0 wraps it in its first child
                        if (component.type == 22)
                            req.setResponseText(component.text);

                        else if (component.type == 0) {
                            // Null children return with the text unset. An empty list or a null
                            // first child throws instead and is caught below with the same result.
                            if (component.children == null) {
                                return req;
                            }
                            Component component2 = component.children.get(0);

                            if (component2.type == 22)
                                req.setResponseText(component2.text);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is printed and the request is returned with whatever text was already
            // set; the status set by the caller is not touched.
            e.printStackTrace();
        }


        return req;
    }

    // ------------------------------
    // Update home widget
    // ------------------------------
    private void updateAppWidgets(Context context) {

        // Widget instances are looked up by provider class, so every instance of the chosen type
        // receives the same content.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        if (widgetType == 2) {

            ComponentName cp = new ComponentName(context, AppWidgetMedium.class);
            // With no placed instances the array is empty and nothing is pushed.
            int[] appWidgetIds = manager.getAppWidgetIds(cp);

            for (int id : appWidgetIds) {
                // The refresh handler is attached before each push. It is the same intent on every
                // pass, so all instances share one refresh action.
                views.setOnClickPendingIntent(R.id.widget_refresh,
                        AppWidgetMedium.getRefreshIntent(context));
                manager.updateAppWidget(id, views);
            }

        } else if (widgetType == 1) {

            // The regular type mirrors the medium branch, using its own provider class and refresh
            // intent.
            ComponentName cp = new ComponentName(context, AppWidget.class);
            int[] appWidgetIds = manager.getAppWidgetIds(cp);

            for (int id : appWidgetIds) {
                views.setOnClickPendingIntent(R.id.widget_refresh,
                        AppWidget.getRefreshIntent(context));
                manager.updateAppWidget(id, views);
            }
        }
    }

    /**
     * Shows the error layout when no usable result exists: it hides the pack and summary boxes,
     * shows the error image, message box and retry hint, stamps the time, then pushes. The message
     * text is not set here, so the box shows whatever text the views already hold.
     */
    private void showLastUpdated(Context context) {
        if (widgetType == 2) {
            //Medium
            views.setViewVisibility(R.id.widget17_pack_box, View.GONE);
            views.setViewVisibility(R.id.widget17_summary_box, View.GONE);
            views.setViewVisibility(R.id.widget17_error_image, View.VISIBLE);
            views.setViewVisibility(R.id.widget17_message_box, View.VISIBLE);
            views.setViewVisibility(R.id.widget17_retry_hint, View.VISIBLE);
            views.setTextViewText(R.id.widget17_last_updated, "Last updated "
                    + MiscUtils.getCurrentDateTime());

        } else if (widgetType == 1) {

            //Regular
            views.setViewVisibility(R.id.widget23_pack_box, View.GONE);
            views.setViewVisibility(R.id.widget23_summary_box, View.GONE);
            views.setViewVisibility(R.id.widget23_error_image, View.VISIBLE);
            views.setViewVisibility(R.id.widget23_message_box, View.VISIBLE);
            views.setViewVisibility(R.id.widget23_retry_hint, View.VISIBLE);
            views.setTextViewText(R.id.widget23_last_updated, "Last updated "
                    + MiscUtils.getCurrentDateTime());

        }
        // Without this push none of the visibility changes reach the widgets.
        updateAppWidgets(context);
    }

    // ------------------------------
    // Apply result to widget UI
    // ------------------------------
    private void renderResult(Context context, WidgetInfo result) {

        // getResultState must be non-null, and so must getPlanType on success, because equals is
        // called on them directly. States other than success, failed and notloggedin change only
        // the title, progress and timestamp.
        if (widgetType == 2) {
            //Medium
            views.setTextViewText(R.id.widget17_title, result.getTitle());
            // The progress view is only ever made visible here; no branch hides it again.
            if (result.showProgress()) {
                views.setViewVisibility(R.id.widget17_progress,
                        View.VISIBLE);
            }
            // Success reveals the pack and summary boxes, hides the message box, and fills four
            // values and two labels.
            if (result.getResultState().equals("success")) {
                views.setViewVisibility(R.id.widget17_empty_text, View.GONE);
                views.setViewVisibility(R.id.widget17_pack_box, View.VISIBLE);
                views.setViewVisibility(R.id.widget17_summary_box, View.VISIBLE);
                views.setViewVisibility(R.id.widget17_message_box, View.GONE);
                views.setViewVisibility(R.id.widget17_values_row1,
                        View.VISIBLE);
                views.setViewVisibility(R.id.widget17_values_row2,
                        View.VISIBLE);

                views.setTextViewText(R.id.widget17_value1,
                        result.getFirstValue());
                views.setTextViewText(R.id.widget17_value2,
                        result.getSecondValue());

                views.setTextViewText(R.id.widget17_value3,
                        result.getThirdValue());

                views.setTextViewText(R.id.widget17_value4,
                        result.getFourthValue());

                views.setTextViewText(R.id.widget17_label1,
                        result.getFirstLabel());
                views.setTextViewText(R.id.widget17_label2,
                        result.getSecondLabel());

                // The comparison ignores case, so "Prepaid" matches; every other value, postpaid
                // included, takes the else branch.
                if (result.getPlanType().equalsIgnoreCase("prepaid")) {

                    // With a data pack, the usage line is rendered from HTML and the click goes to
                    // the pack row.
                    if (result.hasDataPack()) {
                        views.setViewVisibility(
                                R.id.widget17_pack_row,
                                View.VISIBLE);
                        views.setViewVisibility(R.id.widget17_pack_image, View.GONE);
                        views.setTextViewText(
                                R.id.widget17_usage,
                                Html.fromHtml(result.getDataPack()
                                                .getUsageText()));

                        views.setTextViewText(
                                R.id.widget17_pack_label,
                                result.getPackLabel());
                        setClickAction(context, R.id.widget17_pack_row, result.getAction());
                    } else {
                        // Without a pack, the usage view shows the pack label as plain text beside
                        // the no-pack image, and the click goes to the image box instead of the
                        // row.
                        views.setViewVisibility(R.id.widget17_pack_row, View.GONE);
                        views.setViewVisibility(R.id.widget17_pack_image, View.VISIBLE);

                        views.setTextViewText(R.id.widget17_usage,
                                result.getPackLabel());
                        views.setImageViewResource(
                                R.id.widget17_pack_image,
                                R.drawable.ic_widget_no_pack);
                        setClickAction(context, R.id.widget17_pack_image_box, result.getAction());
                    }

                } else {
                    views.setViewVisibility(
                            R.id.widget17_pack_row,
                            View.VISIBLE);

                    // Non-prepaid plans show the postpaid info as HTML, or hide the usage view
                    // when that info is empty.
                    if (!TextUtils.isEmpty(result.getPostpaidInfo())) {
                        views.setTextViewText(
                                R.id.widget17_usage,
                                Html.fromHtml(result.getPostpaidInfo()));
                    } else {
                        views.setViewVisibility(
                                R.id.widget17_usage, View.GONE);
                    }
                    views.setViewVisibility(R.id.widget17_pack_image,
                            View.GONE);
                    views.setTextViewText(
                            R.id.widget17_pack_label,
                            result.getPackLabel());
                    setClickAction(context, R.id.widget17_pack_row, result.getAction());
                }

            } else if (result.getResultState().equals("failed")) {
                // Failed uses the same error layout as showLastUpdated, plus the message text.
                views.setViewVisibility(R.id.widget17_pack_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget17_summary_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget17_error_image, View.VISIBLE);
                views.setViewVisibility(R.id.widget17_message_box,
                        View.VISIBLE);
                views.setViewVisibility(R.id.widget17_retry_hint, View.VISIBLE);
                views.setTextViewText(R.id.widget17_message, result.getMessage());

            } else if (result.getResultState().equals("notloggedin")) {
                // Not logged in shows the message without the error image or retry hint.
                views.setViewVisibility(R.id.widget17_pack_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget17_summary_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget17_message_box,
                        View.VISIBLE);
                views.setTextViewText(R.id.widget17_message, result.getMessage());
            }
            // The timestamp is written for every state, including unrecognised ones.
            views.setTextViewText(R.id.widget17_last_updated, "Last updated "
                    + MiscUtils.getCurrentDateTime());

            //Regular
        } else if (widgetType == 1) {
            // This branch mirrors the medium branch with widget23 ids; a change to one layout's
            // logic needs the same change here.
            views.setTextViewText(R.id.widget23_title, result.getTitle());
            if (result.showProgress()) {
                views.setViewVisibility(R.id.widget23_progress,
                        View.VISIBLE);
            }
            if (result.getResultState().equals("success")) {
                views.setViewVisibility(R.id.widget23_empty_text, View.GONE);
                views.setViewVisibility(R.id.widget23_pack_box, View.VISIBLE);
                views.setViewVisibility(R.id.widget23_summary_box, View.VISIBLE);
                views.setViewVisibility(R.id.widget23_message_box, View.GONE);
                views.setViewVisibility(R.id.widget23_values_row1,
                        View.VISIBLE);
                views.setViewVisibility(R.id.widget23_values_row2,
                        View.VISIBLE);

                views.setTextViewText(R.id.widget23_value1,
                        result.getFirstValue());
                views.setTextViewText(R.id.widget23_value2,
                        result.getSecondValue());

                views.setTextViewText(R.id.widget23_value3,
                        result.getThirdValue());

                views.setTextViewText(R.id.widget23_value4,
                        result.getFourthValue());

                views.setTextViewText(R.id.widget23_label1,
                        result.getFirstLabel());
                views.setTextViewText(R.id.widget23_label2,
                        result.getSecondLabel());

                // Same plan split as the medium branch: a case-insensitive prepaid test, with
                // everything else treated as non-prepaid.
                if (result.getPlanType().equalsIgnoreCase("prepaid")) {

                    if (result.hasDataPack()) {
                        views.setViewVisibility(
                                R.id.widget23_pack_row, View.VISIBLE);
                        views.setViewVisibility(R.id.widget23_pack_image, View.GONE);
                        views.setTextViewText(
                                R.id.widget23_usage,
                                Html.fromHtml(result.getDataPack().getUsageText()));
                        views.setTextViewText(
                                R.id.widget23_pack_label,
                                result.getPackLabel());
                        setClickAction(context, R.id.widget23_pack_row, result.getAction());

                    } else {
                        views.setViewVisibility(R.id.widget23_pack_row, View.GONE);
                        views.setViewVisibility(R.id.widget23_pack_image, View.VISIBLE);
                        views.setTextViewText(
                                R.id.widget23_usage,
                                result.getPackLabel());
                        views.setImageViewResource(
                                R.id.widget23_pack_image,
                                R.drawable.ic_widget_no_pack);
                        // As in the medium branch, the no-pack click target is the image box, not
                        // the row.
                        setClickAction(context, R.id.widget23_pack_image_box, result.getAction());
                    }

                } else {
                    views.setViewVisibility(R.id.widget23_pack_row,
                            View.VISIBLE);

                    if (!TextUtils.isEmpty(result.getPostpaidInfo())) {
                        views.setTextViewText(R.id.widget23_usage,
                                Html.fromHtml(result.getPostpaidInfo()));
                    } else {
                        views.setViewVisibility(
                                R.id.widget23_usage, View.GONE);
                    }
                    views.setViewVisibility(R.id.widget23_pack_image,
                            View.GONE);
                    views.setTextViewText(R.id.widget23_pack_label,
                            result.getPackLabel());
                    setClickAction(context, R.id.widget23_pack_row, result.getAction());
                }

            } else if (result.getResultState().equals("failed")) {
                views.setViewVisibility(R.id.widget23_pack_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget23_summary_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget23_error_image, View.VISIBLE);
                views.setViewVisibility(R.id.widget23_message_box,
                        View.VISIBLE);
                views.setViewVisibility(R.id.widget23_retry_hint, View.VISIBLE);
                views.setTextViewText(R.id.widget23_message, result.getMessage());

            } else if (result.getResultState().equals("notloggedin")) {
                views.setViewVisibility(R.id.widget23_pack_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget23_summary_box,
                        View.GONE);
                views.setViewVisibility(R.id.widget23_message_box,
                        View.VISIBLE);
                views.setTextViewText(R.id.widget23_message, result.getMessage());
            }

            views.setTextViewText(R.id.widget23_last_updated, "Last updated "
                    + MiscUtils.getCurrentDateTime());
        }

        // Filling the views only takes effect once they are pushed here.
        updateAppWidgets(context);
    }

    // ------------------------------
    // Public entry point
    // ------------------------------
    public void requestUpdate() {

        // Every request field is filled from preferences and the current session; nothing comes
        // from the caller.
        NetworkRequest request = new NetworkRequest();
        // The stored hwaction feeds both the request and the action path derived below.
        request.hwAction = AppPreferences.getInstance(context).getString("hwaction");
        request.uniqueId = AppPreferences.getInstance(context).getUniqueId();
        // String.valueOf turns the stored value into text, whatever its type.
        request.iniVersion = String.valueOf(AppPreferences.getInstance(context).getValue("iniversion"));
        request.userAgent = "2.1.1.11868/" + AppPreferences.getInstance(context).getClientInfo();
        request.cacheEnabled = false;

        request.deviceMetrics = DisplayMetricsHelper.getInstance(context).getMetrics();

        // Timestamp and retry count start at zero with caching off, so each call is a fresh
        // attempt.
        request.timestamp = 0L;
        request.retryCount = 0;
        request.serverUrl = AppPreferences.getInstance(context).getString("serverurl");
        // Type 2 with action 24 is what makes performRequest encrypt the body when the encryption
        // level is non-zero and attach the X-Cookie header.
        request.requestType = 2;
        request.action = 24;
        request.actionPath = MiscUtils.parseAction(request.hwAction, null).path;
        // The body is built from the current session; a null body means nothing is sent.
        request.requestBody = new RequestBuilder(request, null, context)
                .build(SessionManager.getInstance(context).getSession());

        // When no body was built, the request is not sent and the check below sees the status and
        // text of the freshly built request.
        if (request.requestBody != null) {
            request = performRequest(request);
        }

        // Rendering needs all three conditions: action 24, status 1 from a decrypted reply, and
        // non-empty text from parseResponse.
        if (request.action == 24 && request.getStatus() == 1
                && !TextUtils.isEmpty(request.getResponseText())) {

            // The response text is URI-decoded before being parsed as JSON. Malformed JSON shows
            // the last update time, as when there is no text.
            String json = Uri.decode(request.getResponseText());

            WidgetInfo result;
            try {
                // Gson maps the JSON fields onto WidgetInfo; renderResult then reads them through
                // its getters.
                result = new Gson().fromJson(json, WidgetInfo.class);
            } catch (JsonParseException e) {
                showLastUpdated(context);
                return;
            }

            // renderResult pushes the filled views itself, so nothing more is needed here.
            renderResult(context, result);

        } else {
            // Failed requests, undecryptable replies and empty text all end here with the error
            // layout and a new timestamp.
            showLastUpdated(context);
        }
    }

}
