/*
 * Page widget that loads the component's link in a WebView with JavaScript turned on. It answers
 * the page's file inputs with a system chooser that offers the page's own picker plus a camera
 * capture.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdelia.webaxn.utils.ShareIntents;

import java.io.File;
import java.io.IOException;

import unnamed.Component;

/**
 * Web page shown inside a page. A file chooser request from the page keeps its callback in
 * filePathCallback (a callback it replaces is answered null) and offers picking a file or taking a
 * picture into a fresh ShareIntents.captureUri; WebAxnActivity answers it in onActivityResult
 * (request 2005).
 */
public class WebViewWidget extends BaseWidget {
    /**
     * The result handler tells the chooser's result apart from other page requests by this code.
     */
    private static final int REQUEST_FILE_CHOOSER = 2005;

    /**
     * This field is public so the activity's result handler can answer it and clear it. The
     * WebView expects each callback to be answered, which is why one that is replaced gets null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private final WebView webView;
    private Component item;

    public WebViewWidget(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // startActivityForResult needs an Activity. Returning false leaves the request
                // unhandled, so the WebView does not wait on the callback.
                if (!(context instanceof Activity)) {
                    return false;
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                // This records which component the picture belongs to, for the code that applies
                // the result.
                ShareIntents.captureComponent = item;
                try {
                    // createTempFile adds a unique part to the name, so each request writes to a
                    // new file in the cache directory.
                    Intent camera = ShareIntents.captureIntent(context,
                            File.createTempFile("capture", ".jpg", context.getCacheDir()));
                    ((Activity) context).startActivityForResult(Intent.createChooser(params.createIntent(), null)
                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera}), REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException | IOException e) {
                    // The callback is dropped before returning false, so a later request does not
                    // answer it with null.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        // A null or empty link loads nothing and leaves the current page in place.
        if (!TextUtils.isEmpty(p.link)) {
            webView.loadUrl(p.link);
        }
    }

    @Override
    public void destroy() {
        // After this the WebView must not be used again, so this widget cannot be bound again.
        webView.destroy();
    }

    @Override
    public View getView() {
        return webView;
    }
}
