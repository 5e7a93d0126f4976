package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One rendered page of a document: its root container, title, configuration entries by key and
 * options menu items (components with a text and an action).
 */
public class Page {

    final String title;
    final Map<String, ConfigEntry> config = new HashMap<>();
    /**
     * Menu item ids are indexes into this list (PageView.prepareMenu), so its order matters.
     */
    final Vector<Component> menu = new Vector<>();
    private final ParentNode container;

    Page(ParentNode container, String title) {
        this.container = container;
        this.title = title;
    }

    public ParentNode getContainer() {
        return container;
    }
}
