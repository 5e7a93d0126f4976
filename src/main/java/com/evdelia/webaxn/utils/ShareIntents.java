package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import unnamed.Component;
import unnamed.PageView;

/**
 * Starts the standard Android pick, share and view intents, and keeps what WebAxnActivity needs
 * in onActivityResult: the component the result is for, the capture Uri and the temporary file.
 * Request codes: 1501 image picked, 1504 file picked, 1505 file shared.
 */
public class ShareIntents {

    /**
     * Static, so the target and files stay reachable from onActivityResult after the other app
     * returns; clear() resets every field at once.
     */
    public static Component captureComponent;
    public static Component galleryComponent;
    public static Component mediaComponent;
    public static Component targetComponent;
    public static Uri captureUri;
    public static File tempFile;
    public static boolean imageUpdated;

    public static void clear() {
        captureComponent = null;
        galleryComponent = null;
        mediaComponent = null;
        targetComponent = null;
        captureUri = null;
        tempFile = null;
        imageUpdated = false;
    }

    /**
     * The camera app's intent that takes a picture into the file, which becomes captureUri through
     * the app's FileProvider.
     */
    public static Intent captureIntent(Context context, File file) {
        // Set before the intent is returned, so captureUri is kept even if the caller never starts
        // it. A file outside the provider's configured paths makes getUriForFile throw.
        captureUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The write grant lets the camera app store the picture through the content Uri.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static void pickImage(Context context, Component target) {
        galleryComponent = target;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startForResult(context, intent, 1501);
    }

    public static void pickFile(Context context, Component target, String mimeType) {
        targetComponent = target;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // isEmpty covers both null and "", so either one asks for any type.
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        startForResult(context, intent, 1504);
    }

    public static void shareText(Context context, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Shares the file through the app's FileProvider (authority "<package>.fileprovider"). A
     * temporary file (saved for the share) is kept as tempFile, which onActivityResult(1505)
     * deletes once the share is done.
     */
    public static void shareFile(Context context, File file, String chooserTitle, String subject,
                                 String mimeType, boolean temporary) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // cleared again in onActivityResult(1505)
        MiscUtils.externalActivityRunning = true;
        // A kept file leaves tempFile null, so the 1505 result deletes nothing; a previous
        // tempFile is dropped either way.
        tempFile = temporary ? file : null;
        startForResult(context, Intent.createChooser(intent, chooserTitle), 1505);
    }

    public static void viewImage(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static void openLink(Context context, String link, PageView pageView, Object extra) {
        // Uri.parse does not check the link; a link no app handles is ignored by start().
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void startForResult(Context context, Intent intent, int requestCode) {
        try {
            // Outside an Activity no result can come back: the intent runs in a new task and the
            // request code is not used.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // no app on the device handles the intent
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles the intent
        }
    }
}
