package com.evdelia.webaxn.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.Component;
import unnamed.ContactDetailsManager;

/**
 * "contact?target=..&action=..": the user picks a contact in the contacts app and WebAxnActivity
 * reads its number (choosing among several in a dialog). A field target with no follow-up action
 * gets the number directly (the request code is the field's view id); any other target gets it
 * through onContactSelected (request 2002), which then runs the action; with no target at all it
 * goes to the page's focused field (request 2001, Navigator.setContact). With a "name" or "email"
 * parameter the whole contact is read instead (ContactDetailsManager, request 2004).
 */
public class ContactPicker extends PageJob {

    private static ContactPicker instance;

    private final List<Object> targets = new ArrayList<>();

    private ContactPicker(Context context) {
        super(context);
    }

    /**
     * The activity passed last is the one that starts the contacts app.
     */
    public static ContactPicker getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPicker(context);
        }
        // Replaced on every call, so a handler that outlives an activity starts the contacts app
        // from the current one.
        instance.context = context;
        return instance;
    }

    @Override
    protected void start(String name) {
        // With name or email the whole job is handed to ContactDetailsManager, and no permission
        // is checked here.
        if (params.containsKey("name") || params.containsKey("email")) {
            ContactDetailsManager.getInstance(context).init(action, navigator, page, pageContext,
                    component, group);
            return;
        }
        if (!granted(Manifest.permission.READ_CONTACTS, 3)) {
            return;
        }
        // Cleared first, so targets left by a cancelled earlier pick are not filled by this one.
        targets.clear();
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        Component target = target();
        if (target == null) {
            startForResult(pick, 2001);
        } else if (isField(target) && TextUtils.isEmpty(params.get("action"))) {
            View field = target.widget.getView();
            // The view id doubles as the request code, so a view without one gets a generated id.
            if (field.getId() == View.NO_ID) {
                field.setId(View.generateViewId());
            }
            startForResult(pick, field.getId());
        } else {
            targets.add(target);
            startForResult(pick, 2002);
        }
    }

    public List<Object> getTargets() {
        return targets;
    }

    public void onContactSelected(String number, String name) {
        // Every stored target gets the same number; start adds at most one.
        for (Object target : targets) {
            putValue((Component) target, number);
        }
        // Cleared before the action runs, so a follow-up action can start a new pick with a clean
        // list.
        targets.clear();
        runAction(params.get("action"), component);
    }
}
