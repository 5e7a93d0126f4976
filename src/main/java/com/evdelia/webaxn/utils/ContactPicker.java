package com.evdelia.webaxn.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers a contact picked from the contact list to the targets waiting for it.
 */
public class ContactPicker {

    private static ContactPicker instance;

    private Context context;
    private final List<Object> targets = new ArrayList<>();

    private ContactPicker(Context context) {
        this.context = context;
    }

    public static ContactPicker getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPicker(context);
        }
        return instance;
    }

    public List<Object> getTargets() {
        return targets;
    }

    public void onContactSelected(String number, String name) {
        // A pick completes the pending request; filling the targets comes with the contact feature.
        targets.clear();
    }
}
