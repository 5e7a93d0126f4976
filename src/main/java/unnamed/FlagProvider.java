package unnamed;

/**
 * Supplies a set of flags.
 */
public interface FlagProvider {
    /**
     * Returns Object, so callers cast it to the flags type they expect.
     */
    Object getFlags();
}
