package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import unnamed.AppPreferences;
import unnamed.Component;

/** Single text input field. The view's tag is the widget itself. */
public class FieldWidget extends BaseWidget {
    private final EditText editText;
    private Component item;

    public FieldWidget(Context context) {
        super(context);
        editText = new EditText(context);
        // The tag lets code holding only the view find this widget.
        editText.setTag(this);
    }

    public String getValue() {
        return editText.getText().toString();
    }

    public void setValue(String value) {
        editText.setText(value);
    }

    public void showError(String message) {
        editText.setError(message);
    }

    /** Mode 3 shows the given icon at the start of the field; mode 5 with a null icon clears it. */
    public void setIcon(int mode, Drawable icon) {
        if (mode == 3 || mode == 5) {
            // Relative start puts the icon on the right in RTL layouts. The call replaces all four
            // drawables, so any other drawable is removed.
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
    }

    /** Disabled look: the field takes no input. */
    @Override
    public void refresh() {
        editText.setEnabled(false);
    }

    /**
     * Asked by the page for a required field left empty: shows the empty-field message as the
     * field's error and returns false, as the other input widgets do.
     */
    @Override
    public boolean isEnabled() {
        // Not a plain query: every call also sets the empty-field error on the field.
        showError(AppPreferences.getInstance(context).getLocalizedMessage("msg.empty"));
        return false;
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        editText.setHint(p.label);
        // A null text keeps whatever the field already shows, so a rebind does not wipe user
        // input.
        if (p.text != null) {
            editText.setText(p.text);
        }
    }

    @Override
    public View getView() {
        return editText;
    }
}
