package unnamed;

/**
 * The flags behind FeatureFlags: one stored switch, off unless a stored value turns it on.
 */
public class FlagsModule implements Flags {
    /**
     * Static, so all instances share one flag read from the "unnamed" preferences file under
     * feature_enabled.
     */
    private static final Flag<Boolean> enabledFlag =
            new FlagFactory(FlagPrefix.forPackage("unnamed")).build().createFlag("feature_enabled", false);

    @Override
    public boolean isEnabled() {
        return enabledFlag.get();
    }
}
