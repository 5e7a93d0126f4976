package unnamed;

/**
 * Wraps a name read from an iterator.
 */
public class NameValue {
    public final String name;

    public NameValue(String name) {
        // The name is stored as it is given, and null is not rejected.
        this.name = name;
    }
}
