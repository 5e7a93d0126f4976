package unnamed;

/**
 * Supplies a value of T when asked.
 */
public interface ValueProvider<T> {
    T get();
}
