package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A container of components (a page or a group), with its variables and data.
 */
public class ParentNode {

    public String id;
    public String name;
    public Map<String, String> variables = new HashMap<>();
    public Map<String, String> dataMap = new HashMap<>();
    public Vector<Component> components = new Vector<>();

    /**
     * Finds the component with the given id among the children of from, or among this node's
     * components when from is null, searching children depth first.
     */
    public Component findComponent(String id, Component from) {
        if (id == null) {
            return null;
        }
        // The search starts below from, never at from itself; a null id finds nothing.
        return find(id, from != null ? from.children : components);
    }

    public Component findElement(String id, Component from) {
        return findComponent(id, from);
    }

    /**
     * Depth first and first match wins, so with duplicate ids the earliest in page order is
     * returned.
     */
    private static Component find(String id, Vector<? extends Component> list) {
        for (Component c : list) {
            // id.equals(c.id), so a component without an id never matches.
            if (id.equals(c.id)) {
                return c;
            }
            Component found = find(id, c.children);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
