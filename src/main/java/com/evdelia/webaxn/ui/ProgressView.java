package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import unnamed.Component;

/** Progress indicator of a single network request; NetworkQueue hides it when the request is cancelled. */
public class ProgressView extends BaseWidget {
    private final ProgressBar progressBar;
    private Component item;

    public ProgressView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        // Indeterminate, since no progress amount is ever set.
        progressBar.setIndeterminate(true);
    }

    /** There is one progress bar, so the index is not needed. */
    public void cancelProgress(int index) {
        // GONE frees the space. This class never makes the bar visible again.
        progressBar.setVisibility(View.GONE);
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
        return progressBar;
    }
}
