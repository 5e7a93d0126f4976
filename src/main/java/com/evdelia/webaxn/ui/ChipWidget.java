package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evdelia.webaxn.utils.MiscUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.Component;

/**
 * Material text field (TextInputLayout) with start/end icons and focus/filled/error states.
 * Both the layout's and the edit text's tag are the widget itself.
 */
public class ChipWidget extends BaseWidget {
    private final TextInputLayout layout;
    private final TextInputEditText editText;
    private Component item;
    private Component.ComponentState state;
    private String stateValue;

    public ChipWidget(Context context) {
        super(context);
        layout = new TextInputLayout(context);
        editText = new TextInputEditText(layout.getContext());
        layout.addView(editText);
        layout.setTag(this);
        editText.setTag(this);
    }

    public String getValue() {
        return editText.getText().toString();
    }

    /** With notify the page is told about the new value through pageStyle.onValueChanged. */
    public void setValue(String value, boolean notify) {
        editText.setText(value);
        if (notify && pageStyle != null) {
            pageStyle.onValueChanged(this);
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void showError(String message) {
        layout.setError(message);
    }

    /** Mode 3 shows the given icon at the start of the field; mode 5 with a null icon clears it. */
    public void setIcon(int mode, Drawable icon) {
        if (mode == 3 || mode == 5) {
            layout.setStartIconDrawable(icon);
        }
    }

    /**
     * A null state with a null value returns to the normal look; a null state with a value keeps
     * that raw value as the current state.
     */
    public void setState(Component.ComponentState state, String value, boolean startEnd) {
        this.state = state;
        this.stateValue = value;
        if (state == Component.ComponentState.ERROR) {
            layout.setErrorEnabled(true);
        } else {
            layout.setError(null);
            if (state == Component.ComponentState.FOCUS) {
                editText.requestFocus();
            }
        }
    }

    /** Icons are not shown while an error message takes the field's end slot. */
    public boolean canShowIcon() {
        return layout.getError() == null;
    }

    public void applyIcon(boolean start, boolean end, String icon) {
        Drawable drawable = MiscUtils.loadDrawable(context, icon);
        if (start) {
            layout.setStartIconDrawable(drawable);
        }
        if (end) {
            layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            layout.setEndIconDrawable(drawable);
        }
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        if (p.text != null) {
            editText.setText(p.text);
        }
    }

    @Override
    public View getView() {
        return layout;
    }
}
