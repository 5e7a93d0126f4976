package unnamed;

/**
 * Elements readable by index.
 */
public interface IndexedSource {
    /**
     * The number of elements that can be read through get(i).
     */
    int size();

    Object get(int i);
}
