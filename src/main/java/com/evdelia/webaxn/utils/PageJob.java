package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.FieldWidget;

import java.util.HashMap;

import unnamed.ActionDispatcher;
import unnamed.Component;
import unnamed.ComponentRegistry;
import unnamed.Navigator;
import unnamed.ParentNode;
import unnamed.PermissionHelper;

/**
 * A device job started by a page action ("name?target=..&action=.."): keeps the action's
 * parameters and where it was run from, starts the device's screen, and when WebAxnActivity
 * hands back the result, puts it into the target component and runs the follow-up action
 * (parameter "action") as the page runs its own actions.
 */
public abstract class PageJob {

    protected Context context;
    protected String action;
    /**
     * Never null: it starts empty and init replaces it with the map from parseParams.
     */
    protected HashMap<String, String> params = new HashMap<>();
    protected Navigator navigator;
    protected ActionDispatcher page;
    protected ComponentRegistry pageContext;
    protected Component component;
    protected ParentNode group;

    protected PageJob(Context context) {
        this.context = context;
    }

    /**
     * Runs the action: keeps its parameters and origin, then starts the job named by the
     * action's path.
     */
    public void init(String action, Navigator navigator, ActionDispatcher page,
                     ComponentRegistry pageContext, Component component, ParentNode group) {
        // All fields are set before start, so the subclass can read params and the action's origin
        // there.
        this.action = action;
        this.params = MiscUtils.parseParams(action);
        this.navigator = navigator;
        this.page = page;
        this.pageContext = pageContext;
        this.component = component;
        this.group = group;
        // The job name is the part before '?': "location?target=pos" starts "location".
        start(MiscUtils.parseAction(action, null).path);
    }

    protected abstract void start(String name);

    public HashMap<String, String> getParams() {
        return params;
    }

    public Component getComponent() {
        return component;
    }

    public ParentNode getGroup() {
        return group;
    }

    public ActionDispatcher getPage() {
        return page;
    }

    public ComponentRegistry getPageContext() {
        return pageContext;
    }

    /**
     * The page component whose id is the parameter's value ("$id$" also accepted), or null.
     */
    protected Component find(String param) {
        String id = params.get(param);
        if (TextUtils.isEmpty(id) || pageContext == null || pageContext.getCurrentPage() == null) {
            return null;
        }
        // Every '$' is stripped, so "$city$" and "city" find the same component.
        return pageContext.getCurrentPage().findComponent(id.replace("$", ""), null);
    }

    /**
     * The component named by "target", else the component that ran the action.
     */
    protected Component target() {
        Component target = find("target");
        // The fallback may itself be null; putValue then does nothing.
        return target != null ? target : component;
    }

    protected static boolean isField(Component c) {
        return c != null && (c.widget instanceof FieldWidget || c.widget instanceof ChipWidget);
    }

    /**
     * Puts the value into the component: shown in its field (and sent with the next request), or
     * kept as its value.
     */
    protected static void putValue(Component c, String value) {
        if (c == null) {
            return;
        }
        // The value is kept even when the widget is neither field type.
        c.value = value;
        if (c.widget instanceof FieldWidget) {
            ((FieldWidget) c.widget).setValue(value);
        } else if (c.widget instanceof ChipWidget) {
            ((ChipWidget) c.widget).setValue(value, false);
        }
    }

    /**
     * Runs the action on the device when the navigator handles it, else as a request carrying
     * the page's fields.
     */
    protected void runAction(String action, Component from) {
        if (TextUtils.isEmpty(action) || navigator == null) {
            return;
        }
        // The device handles the action first; a request is sent only when the navigator does not
        // handle it.
        if (!navigator.handleLocalAction(action, false, from, group, page, pageContext)) {
            navigator.request(action, from, page, pageContext);
        }
    }

    /**
     * True when the permission is granted; otherwise asks for it (the user runs the action again
     * once it is granted).
     */
    protected boolean granted(String permission, int requestCode) {
        if (PermissionHelper.hasPermissions(context, new String[] {permission})) {
            return true;
        }
        // context must be an Activity here, or the cast throws.
        PermissionHelper.requestPermissions((Activity) context, new String[] {permission}, requestCode);
        return false;
    }

    protected void startForResult(Intent intent, int requestCode) {
        // The result comes back to the activity's onActivityResult with requestCode. When no app
        // takes the intent, nothing starts and no result ever arrives, so the job does not
        // continue.
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles the intent
            MiscUtils.externalActivityRunning = false;
        }
    }
}
