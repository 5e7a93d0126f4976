/*
 * Wraps a Button as a page widget: bindData stores the component and shows its label, and each tap
 * hands this widget to the page listener, which can get the component back through getTagData.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import unnamed.Component;

/** Push button; a click is reported to the page through pageListener.handleClick. */
public class ButtonWidget extends BaseWidget {
    private final Button button;
    private Component item;

    public ButtonWidget(Context context) {
        super(context);
        button = new Button(context);
        button.setOnClickListener(v -> {
            // The listener is checked at tap time, so one set after construction is still used,
            // and a tap with none set does nothing.
            if (pageListener != null) {
                pageListener.handleClick(ButtonWidget.this);
            }
        });
    }

    /** Disabled look: the button takes no taps. */
    @Override
    public void refresh() {
        button.setEnabled(false);
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        button.setText(p.label);
    }

    @Override
    public View getView() {
        return button;
    }
}
