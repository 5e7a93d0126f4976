package unnamed;

/**
 * Names the store a group of flags is read from.
 */
public final class FlagPrefix {
    final String name;

    private FlagPrefix(String name) {
        // Flag.get() uses this name as the SharedPreferences file name.
        this.name = name;
    }

    public static FlagPrefix forPackage(String packageName) {
        return new FlagPrefix(packageName);
    }
}
