package unnamed;

/**
 * Builds instances of T.
 */
public interface Factory<T> {
    T get();
}
