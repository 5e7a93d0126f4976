package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evdelia.webaxn.utils.MiscUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.AppPreferences;
import unnamed.Component;
import unnamed.WidgetStyle;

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
    private final ColorStateList normalTextColors;

    public ChipWidget(Context context) {
        super(context);
        layout = new TextInputLayout(context);
        // Built on the layout's context, so the field follows the TextInputLayout's theme.
        editText = new TextInputEditText(layout.getContext());
        // Taken before any state change, so setState can always return to the field's own colours.
        normalTextColors = editText.getTextColors();
        layout.addView(editText);
        // Both views carry the widget as tag, so a lookup from either one finds it.
        layout.setTag(this);
        editText.setTag(this);
    }

    public String getValue() {
        return editText.getText().toString();
    }

    /** With notify the page is told about the new value through pageListener.onValueChanged. */
    public void setValue(String value, boolean notify) {
        editText.setText(value);
        if (notify && pageListener != null) {
            pageListener.onValueChanged(this);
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
     * that raw value as the current state. A state takes the text colour of the component's style
     * for it (focusState, filledState, errorState), with startEnd also as the icons' tint; a
     * state the component has no style for, or none, shows the field's own colours.
     */
    public void setState(Component.ComponentState state, String value, boolean startEnd) {
        this.state = state;
        this.stateValue = value;
        // FOCUS uses focusState and FILLED uses filledState. Any other non-null state uses
        // errorState. With no bound item nothing is styled.
        WidgetStyle style = item == null || state == null ? null
                : state == Component.ComponentState.FOCUS ? item.focusState
                : state == Component.ComponentState.FILLED ? item.filledState : item.errorState;
        // A missing or unparsable textColor gives null, which falls back to normalTextColors.
        ColorStateList colors = style != null ? MiscUtils.parseColorStateList(style.textColor) : null;
        editText.setTextColor(colors != null ? colors : normalTextColors);
        if (startEnd) {
            // A null list clears the icon tint, so a state without a style also resets the icons.
            layout.setStartIconTintList(colors);
            layout.setEndIconTintList(colors);
        }
        // ERROR only makes room for an error; the message comes from showError. Every other state,
        // including null, clears the message.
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
        // Any error text, even an empty one, blocks the icons.
        return layout.getError() == null;
    }

    public void applyIcon(boolean start, boolean end, String icon) {
        Drawable drawable = MiscUtils.loadDrawable(context, icon);
        if (start) {
            layout.setStartIconDrawable(drawable);
        }
        if (end) {
            // The end icon shows the drawable only in custom mode, so the mode is set first.
            layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            layout.setEndIconDrawable(drawable);
        }
    }

    /** Disabled look: the field takes no input. */
    @Override
    public void refresh() {
        layout.setEnabled(false);
    }

    /**
     * Asked by the page for a required field left empty: shows the empty-field message as the
     * field's error and returns false, as the other input widgets do.
     */
    @Override
    public boolean isEnabled() {
        // Not a plain query: every call also puts the empty-field message on the field.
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
        // The label becomes the floating hint. A null text leaves the current text as it is.
        layout.setHint(p.label);
        if (p.text != null) {
            editText.setText(p.text);
        }
    }

    @Override
    public View getView() {
        return layout;
    }
}
