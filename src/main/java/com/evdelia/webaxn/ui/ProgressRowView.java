package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.Component;

/**
 * Row of per-item progress indicators (one child view per request index); NetworkQueue hides the
 * one of a cancelled request.
 */
public class ProgressRowView extends BaseWidget {
    private final LinearLayout layout;
    private Component item;

    public ProgressRowView(Context context) {
        super(context);
        layout = new LinearLayout(context);
    }

    public void cancelProgress(int index) {
        // getChildAt returns null for an index outside the children, so an unknown index is
        // ignored.
        View progress = layout.getChildAt(index);
        if (progress != null) {
            // GONE, not INVISIBLE, so the hidden indicator no longer takes space in the row.
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
    }

    @Override
    public View getView() {
        return layout;
    }
}
