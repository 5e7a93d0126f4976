/*
 * Flag provider that wraps a FlagsModule-based provider through FlagProviders.lazy; a static
 * shared instance answers isFeatureEnabled.
 */
package unnamed;

public final class FeatureFlags implements FlagProvider {
  private static final FeatureFlags instance = new FeatureFlags();
  private final FlagProvider provider;

  public FeatureFlags() {
    final FlagProvider provider = FlagProviders.create(new FlagsModule());
    this.provider = FlagProviders.lazy(provider);
  }

  public static boolean isFeatureEnabled() {
    return instance.getFlags().isEnabled();
  }

  @Override
  public final Flags getFlags() {
    // The cast fails if the wrapped provider returns some other flags type.
    return (Flags)this.provider.getFlags();
  }
}
