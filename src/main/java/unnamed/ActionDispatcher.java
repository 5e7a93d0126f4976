package unnamed;

import android.content.Context;

import java.util.Vector;

/**
 * The actions and rendered pages of one document. The page engine passes it around as "the
 * page": actions parsed against getActions() are added back with addAction().
 */
public class ActionDispatcher {

    private final Context context;
    /**
     * Vector locks each call, but iterating still needs the caller to hold its lock.
     */
    private final Vector<Action> actions = new Vector<>();
    private final Vector<Page> pages = new Vector<>();

    public ActionDispatcher(Context context) {
        this.context = context;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    void addPage(Page page) {
        pages.add(page);
    }

    public void dispatch(Action action) {
        addAction(action);
    }

    public Vector<Action> getActions() {
        return actions;
    }

    /**
     * Same live list as getActions() and getCurrentContext(); additions show through all three.
     */
    public Vector<Action> getPage() {
        return actions;
    }

    public Vector<Action> getCurrentContext() {
        return actions;
    }

    /**
     * Returns null when there is no page at that index.
     */
    public Page getPage(int index) {
        // Checked here so a negative index returns null instead of throwing.
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }
}
