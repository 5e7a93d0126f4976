package unnamed;

/**
 * Creates flags that read their values under one prefix.
 */
public class FlagFactory {
    private final FlagPrefix prefix;

    public FlagFactory(FlagPrefix prefix) {
        this.prefix = prefix;
    }

    /**
     * Nothing is left to configure, so the factory is returned as it is.
     */
    public FlagFactory build() {
        return this;
    }

    public Flag<Boolean> createFlag(String name, boolean defaultValue) {
        // Each call builds a new Flag; two flags with the same name read the same stored value.
        return new Flag<>(prefix, name, defaultValue);
    }
}
