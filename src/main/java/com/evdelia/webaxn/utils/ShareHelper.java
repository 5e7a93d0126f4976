/*
 * Shares either text or a media file through the platform share sheet, driven by a URL-style query
 * string. A caller gets the single shared instance and then calls init with the page objects and
 * the query. init stores them and runs share, which parses the query into shareParams and takes
 * the media path when "media" is non-empty, otherwise the text path. Values written as "$name$"
 * are resolved against the current page, as a widget value, component text, page variable or
 * captured view bitmap. Media paths are confined to one media directory by canonical path checks,
 * and release drops the instance and its references.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evdelia.webaxn.ui.BaseWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.FieldWidget;
import com.evdelia.webaxn.ui.ImageTextComponent;
import com.evdelia.webaxn.ui.TextComponent;
import com.evdelia.webaxn.ui.TextImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ActionDispatcher;
import unnamed.Component;
import unnamed.ComponentRegistry;
import unnamed.Navigator;
import unnamed.ParentNode;

public class ShareHelper
{
    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept and
     * later arguments are ignored.
     */
    private static ShareHelper instance;
    private Context context;
    private Navigator fragmentHost;
    private Component element;
    private ParentNode parent;
    private ActionDispatcher actionDispatcher;
    private ComponentRegistry componentRegistry;
    /**
     * Parsed query, read by shareMedia and the permission listener, so share must have set it
     * before either runs.
     */
    private HashMap<String, String> shareParams;
    private String sharedText;
    private File mediaDir;

    private ShareHelper(Context context)
    {
        this.context = context;
    }

    private void createDirectory(String mediaDirPath)
    {
        try
        {
            // On first use the path is turned into mediaDir and created if it is not a directory;
            // afterwards the argument is ignored and only the cached directory's existence is
            // checked. A SecurityException is swallowed, so the directory may still be absent.
            if(mediaDir == null ? !(mediaDir = new File(mediaDirPath)).isDirectory() : !mediaDir.exists())
            {
                mediaDir.mkdir();
            }
        } catch(SecurityException se)
        {
        }
    }

    /**
     * Canonical paths resolve ".." and links: with base "/data/m", path "/data/m/../secret"
     * becomes "/data/secret", which lacks the prefix "/data/m/", so false. Appending the separator
     * stops "/data/m2/x" from passing as inside "/data/m".
     */
    private static boolean isWithinDirectory(String baseDirPath, String path)
    {
        if(baseDirPath == null || path == null)
            return false;
        try
        {
            String base = new File(baseDirPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch(IOException e)
        {
            return false;
        }
    }

    private void shareMediaFromParams()
    {
        shareMedia(shareParams.get("media"));
    }

    public static ShareHelper getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ShareHelper(context);
        }
        return instance;
    }

    public void release()
    {
        if(instance != null)
        {
            instance = null;
        }
        if(shareParams != null)
        {
            shareParams.clear();
            shareParams = null;
        }
        context = null;
        fragmentHost = null;
        element = null;
        parent = null;
        componentRegistry = null;
        actionDispatcher = null;
    }

    /**
     * Text not wrapped in "$" is returned unchanged, and "$email$" looks up key "email". A found
     * component with a widget yields the chip or field value or the component text; any other
     * widget type yields null without consulting page variables. Page variables are used only when
     * no component with a widget is found. Returns null for null or unresolved input.
     */
    public String resolveText(String text)
    {
        if(text != null)
        {
            // "$name$" refers to a component or a page variable
            if(text.length() < 2 || !text.startsWith("$") || !text.endsWith("$"))
                return text;

            String key = text.substring(1, text.length() - 1);
            String value = null;
            // Needs componentRegistry from init.
            if(componentRegistry.getCurrentPage() != null)
            {
                Component comp = componentRegistry.getCurrentPage().findComponent(key, null);
                BaseWidget bw;
                if(comp != null && (bw = comp.widget) != null)
                {
                    if(bw instanceof ChipWidget)
                        value = ((ChipWidget) bw).getValue();
                    else if(bw instanceof FieldWidget)
                        value = ((FieldWidget) bw).getValue();
                    else if(bw instanceof TextImageView || (bw instanceof ImageTextComponent) || (bw instanceof TextComponent))
                        value = comp.text;
                } else if(componentRegistry.getCurrentPage().variables != null)
                    value = componentRegistry.getCurrentPage().variables.get(key);
            }
            if(value != null)
                return value;
        }
        return null;
    }

    public void share(String query)
    {
        if(!TextUtils.isEmpty(query))
        {
            if(shareParams != null)
                shareParams.clear();
            this.shareParams = MiscUtils.parseQuery(query);
            if(this.shareParams.size() > 0)
            {
                // A non-empty "media" wins, so "text" is ignored when both are present.
                if(!TextUtils.isEmpty(shareParams.get("media")))
                {
                    shareMediaFromParams();
                } else
                {
                    sharedText = resolveText(shareParams.get("text"));
                    // Decoding runs after resolution, so literal and resolved values alike turn
                    // "Hi%20there" into "Hi there".
                    sharedText = Uri.decode(sharedText);
                    ShareIntents.shareText(
                            context,
                            sharedText,
                            shareParams.get("share_chooser_text")
                    );
                }
            }
        }
    }

    /**
     * Must run before share or shareMedia, since both rely on componentRegistry, fragmentHost and
     * the parsed parameters set here.
     */
    public void init(Component element, ParentNode parent, Navigator fragmentHost,
                     ActionDispatcher actionDispatcher, ComponentRegistry componentRegistry, String query)
    {
        this.element = element;
        this.parent = parent;
        this.fragmentHost = fragmentHost;
        this.actionDispatcher = actionDispatcher;
        this.componentRegistry = componentRegistry;
        this.sharedText = null;
        share(query);
    }

    /**
     * Retries the media share with the current parameters once permission is granted; a denial
     * does nothing.
     */
    private final MiscUtils.PermissionListener permissionListener = new MiscUtils.PermissionListener()
    {
        @Override
        public void onPermissionResult(boolean hasPermissions)
        {
            if(hasPermissions)
            {
                shareMedia(shareParams.get("media"));
            }
        }
    };

    public void shareMedia(String media)
    {
        File file = null;
        String path;
        boolean processed = false;
        Bitmap bm = null;
        String type = null;
        String storage_path = MiscUtils.getDirectory(context, 2, "webaxn_media");
        createDirectory(storage_path);
        if(!TextUtils.isEmpty(shareParams.get("mimetype")))
        {
            type = shareParams.get("mimetype");
        }
        if(media.length() > 1 && media.startsWith("$") && media.endsWith("$"))
        {
            String key = media.substring(1, media.length() - 1);
            Component comp = componentRegistry.getCurrentPage().findComponent(key, null);
            BaseWidget bw;
            View mediaView;
            // A matching component takes precedence over the page name, whose match captures the
            // whole active fragment's root view.
            if(comp != null && (bw = comp.widget) != null)
            {
                mediaView = bw.getView();
                bm = MiscUtils.captureBitmap(mediaView);
                processed = true;
            } else if(key.equals(componentRegistry.getCurrentPage().name))
            {
                mediaView = fragmentHost.getActiveFragment().getRootView();
                bm = MiscUtils.captureBitmap(mediaView);
                processed = true;
            }
            if(processed)
            {
                // The file is saved as JPG, named from "filename" or from a second-resolution
                // timestamp.
                if(!TextUtils.isEmpty(shareParams.get("filename")))
                    path = storage_path + shareParams.get("filename") + ".jpg";
                else
                    path = storage_path + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
                // Rejects a "filename" that climbs out of storage_path, such as one containing
                // "../".
                if(isWithinDirectory(storage_path, path))
                {
                    file = MiscUtils.saveBitmap(bm, new File(path));
                    type = "image/*";
                }
            }
        } else
        {
            // Non-placeholder media is a name relative to storage_path, accepted only if it stays
            // inside it and MiscUtils.isValidFile passes.
            path = storage_path + media;
            if(!TextUtils.isEmpty(path) && isWithinDirectory(storage_path, path) && MiscUtils.isValidFile(path))
                file = new File(path);
        }
        if(file != null)
        {
            // processed, true only for a captured view, is passed on to shareFile.
            ShareIntents.shareFile(
                    context,
                    file,
                    shareParams.get("share_chooser_text"),
                    shareParams.get("title"),
                    type,
                    processed
            );
        } else
        {
            // Reached for an unresolved placeholder, a path outside the media directory, an
            // invalid file or a save that returned null.
            Toast.makeText(context, "Oops! Some problem in media sharing...", Toast.LENGTH_SHORT).show();
        }
    }

}
