package unnamed;

import android.content.Context;

/**
 * Renders a WbxmlDocument into the pages of an ActionDispatcher. The flag is true when the pages
 * are shown on screen and false for an off-screen render (home widget updates).
 */
public class DocumentRenderer {

    private final Navigator navigator;
    private final Context context;
    private final boolean display;

    public DocumentRenderer(Navigator navigator, Context context, boolean display) {
        this.navigator = navigator;
        this.context = context;
        this.display = display;
    }

    public void render(WbxmlDocument document, ActionDispatcher dispatcher) {
        // no pages are built from the document yet
    }
}
