package unnamed;

/**
 * Marks a source of T that can be fused with its consumer.
 */
public interface Fusible<T> {
}
