/*
 * Singleton that lets an action string pick an image or file and feed the result back into the
 * current page. init stores the navigator, dispatcher, registry and elements, parses the action
 * into params, and asks for read-storage permission when any params were found. Once permission is
 * held, loadTarget resolves the "target" and calls ShareIntents.pickImage (no mimetype) or
 * ShareIntents.pickFile. When data arrives, onDataLoaded saves it under "filename", keeps raw
 * bytes or a Base64 copy, then runs the follow-up "action" through runAction.
 */
package com.evdelia.webaxn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;

import unnamed.Action;
import unnamed.Component;
import unnamed.ComponentRegistry;
import unnamed.ActionDispatcher;
import unnamed.PermissionHelper;
import unnamed.AppPreferences;
import unnamed.ParentNode;
import unnamed.Navigator;

public class MediaLoader {
    /**
     * Created lazily by getInstance and cleared by release; it keeps the Context passed on first
     * creation until release.
     */
    private static MediaLoader mMediaLoader;
    private Context context;
    private Navigator engine;
    private ParentNode parentEle;
    private Component curEle;
    private ActionDispatcher actionDispatcher;
    private Bitmap bitmap = null;
    // Image width obtained from image attribute
    private int imageWidth;
    // Image height obtained from image attribute
    private int imageHeight;
    /**
     * Set by loadTarget once a width parses, and reset when a height is missing or fails to parse.
     */
    private boolean sizeSet = false;
    // Multipart max buffer size obtained from image attribute
    private long mBufferSize;
    // Size of the buffer is set from image attribute or not
    private boolean mBufferSizeSet = false;
    private HashMap<String, String> params;
    /**
     * Non-null only when no element matched the target but the current page's dataMap has it as a
     * key; onDataLoaded then stores Base64 data under it.
     */
    private String targetKey;
    private  ComponentRegistry pageManager;

    /**
     * Installed on the permission manager only after a request was actually made; a denial does
     * nothing further.
     */
    private final MiscUtils.PermissionListener mPermissionListener = new MiscUtils.PermissionListener() {
        @Override
        public void onPermissionResult(boolean isGranted) {
            if (isGranted) {
                loadTarget();
            }
        }
    };

    private MediaLoader(Context context){
        this.context = context;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public long getBufferSize() {
        return mBufferSize;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public HashMap<String, String> getParams(){
        return this.params;
    }

    public boolean isSizeSet() {
        return sizeSet;
    }

    public boolean isBufferSizeSet() {
        return mBufferSizeSet;
    }

    /**
     * Does nothing when "action" is empty or engine.handleAction reports it handled. Otherwise
     * queues an Action built for the dispatcher's page, then processes the string with the id of
     * curEle, else parentEle, else null; focus is updated only when processAction returns a
     * positive count and setfocus is false.
     */
    public void runAction(boolean setfocus) {
        if(!TextUtils.isEmpty(params.get("action")) && !engine.handleAction(params.get(
                "action"), false, curEle, parentEle, actionDispatcher, pageManager)) {
            Action action = MiscUtils.createAction(params.get
                    ("action"),  actionDispatcher.getPage());
            if (action != null) {
                actionDispatcher.addAction(action);
            }
            String compId = curEle != null ? curEle.id
                    : parentEle != null ? parentEle.id : null;
            if (engine.processAction(params.get("action"), false, false, null,
                    false, false, compId, pageManager) > 0 &&
                    !setfocus) {
                engine.updateFocus();
            }
        }
    }

    /**
     * Loads at once if permission is held. Otherwise requests it with code 9 on the first ask or
     * when a rationale should be shown, then sets the listener and pending flag so loadTarget runs
     * after a grant.
     */
    private void requestStoragePermission() {
        if (PermissionHelper.hasPermissions(context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            loadTarget();
        } else {
            // -1 means the permission has never been requested before
            if (AppPreferences.getInstance(context)
                    .getPermissionStatus(Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
                PermissionHelper.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
            } else if (PermissionHelper.shouldShowRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionHelper.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
            } else {
                // Returning here skips setting the listener, since no request was made that could
                // call it back.
                MiscUtils.showMessage(context, "msg.rpStorage");
                return;
            }
            engine.getPermissionManager().setPermissionListener(mPermissionListener);
            MiscUtils.permissionRequestPending = true;
        }
    }

    /**
     * Must run before runAction or onDataLoaded, which read params, engine and the dispatcher. An
     * empty action keeps the previous params and requests nothing.
     */
    public void init(String action, Navigator engine, ActionDispatcher
            actionDispatcher, ComponentRegistry pageManager, Component curEle, ParentNode parentEle) {
        this.engine = engine;
        this.curEle = curEle;
        this.parentEle = parentEle;
        this.actionDispatcher = actionDispatcher;
        this.pageManager = pageManager;
        if (!TextUtils.isEmpty(action)) {
            if(params != null)
                params.clear();
            params = MiscUtils.parseParams(action);
            if (params.size() > 0) {
                requestStoragePermission();
            }
        }
    }
    private void loadTarget() {
        // Reset on each load so a key from an earlier target cannot leak into onDataLoaded.
        targetKey = null;
        String target = params.get("target");
        if (!TextUtils.isEmpty(target) && pageManager.getCurrentPage() != null) {

            // Strips dollar markers: "$photo$" and "$photo" both become "photo", and a lone "$"
            // becomes empty.
            if (target.startsWith("$")) {
                if (target.length() > 1 && target.endsWith("$"))
                    target = target.substring(1,target.length()-1);
                else
                    target = target.substring(1);
            }
            Component element = pageManager.getCurrentPage().findElement(target, null);
            if (element != null) {
                // With no mimetype only a found element leads to the image picker; a found element
                // with a mimetype falls through to pickFile.
                if (TextUtils.isEmpty(params.get("mimetype"))) {
                    if(!TextUtils.isEmpty(params.get("idscandimenwidth"))) {
                        try {
                            imageWidth = Integer.parseInt(params.get("idscandimenwidth"));
                            sizeSet = true;
                        } catch (NumberFormatException e) {
                        }
                    }

                    // Height is read only while sizeSet is true; a missing or bad height clears
                    // it. Example: width "640" with height "abc" leaves imageWidth 640 but sizeSet
                    // false.
                    if(sizeSet && !TextUtils.isEmpty(params.get("idscandimenheight"))) {
                        try {
                            imageHeight = Integer.parseInt(params.get("idscandimenheight"));
                        } catch (NumberFormatException e) {
                            sizeSet = false;
                        }
                    } else {
                        sizeSet = false;
                    }

                    if(!TextUtils.isEmpty(params.get("img_buffer_size"))) {
                        try {
                            // Value is taken in kilobytes: "200" gives 204800.
                            mBufferSize = Integer.parseInt(params.get("img_buffer_size")) * 1024;
                            mBufferSizeSet = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                    ShareIntents.pickImage(context, element);
                    return;
                }
            } else{
                // No element matched, so the picker opens only when the target is a dataMap key;
                // pickFile then receives a null element.
                if(pageManager.getCurrentPage().dataMap != null &&
                        pageManager.getCurrentPage().dataMap.containsKey(target)) {
                    // Setting the key as filename if target not found in page
                    targetKey = target;
                } else {
                    return;
                }
            }

            // Reached with a found element plus a mimetype, or with a null element and targetKey
            // set.
            ShareIntents.pickFile(context,element,params.get("mimetype"));
        }
    }

    public static MediaLoader getInstance(Context context) {
        if (mMediaLoader == null) {
            mMediaLoader = new MediaLoader(context);
        }
        return mMediaLoader;
    }

    public void setSizeSet(boolean sizeSet) {
        this.sizeSet = sizeSet;
    }

    public void setBufferSizeSet(boolean bufferSizeSet) {
        mBufferSizeSet = bufferSizeSet;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Clearing the static field makes the next getInstance build a fresh instance with a new
     * Context.
     */
    public void release() {
        if (mMediaLoader != null) {
            mMediaLoader = null;
        }
        if (params != null) {
            params.clear();
            params = null;
        }
        context = null;
        engine = null;
        curEle = null;
        parentEle = null;
        pageManager = null;
        actionDispatcher = null;
        bitmap = null;
    }

    /**
     * Called with the picked content; needs params from init, so it must not run after release.
     */
    public void onDataLoaded(String data, byte[] rawData) {

        String filename = params.get("filename");
        if(!TextUtils.isEmpty(filename)){
            // Same dollar stripping as the target in loadTarget.
            if (filename.startsWith("$")) {
                if (filename.length() > 1 && filename.endsWith("$"))
                    filename = filename.substring(1,filename.length()-1);
                else
                    filename = filename.substring(1);
            }
            MiscUtils.saveValue(context, engine.getPageName(),
                    filename, data, engine, false, false);
        }

        // Type 28 elements keep the raw bytes themselves
        if(ShareIntents.targetComponent!= null &&
                ShareIntents.targetComponent.type == 28) {
            ShareIntents.targetComponent.rawData = rawData;
        } else if(!TextUtils.isEmpty(targetKey) && !TextUtils.isEmpty(
                params.get("base64")) && (params.get("base64").equalsIgnoreCase
                ("true")) ) {

            // Only reached when the target component is absent or not type 28, targetKey is set
            // and "base64" equals "true" ignoring case.
            String savedData = Base64.encodeToString(rawData,Base64.DEFAULT);
            MiscUtils.saveValue(context, engine.getPageName(),
                    targetKey, savedData, engine, false, false);

        }
        // The follow-up action runs whichever storage branch was taken, with focus updates
        // allowed.
        runAction(false);
    }
}
