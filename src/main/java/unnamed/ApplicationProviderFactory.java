package unnamed;

import android.app.Application;

/** A {@link Factory} for {@link AppContextHolder}. */
public final class ApplicationProviderFactory implements Factory<AppContextHolder> {
  private final ValueProvider<Application> applicationProvider;

  /**
   * The application is not read until get() runs, so each call takes the provider's current value.
   */
  public ApplicationProviderFactory(ValueProvider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ApplicationProviderFactory create(ValueProvider<Application> applicationProvider) {
    return new ApplicationProviderFactory(applicationProvider);
  }

  /**
   * Builds a holder directly from an application, bypassing any provider.
   */
  public static AppContextHolder newInstance(Application application) {
    return new AppContextHolder(application);
  }

  @Override
  public AppContextHolder get() {
    // Every call creates a new holder; nothing is cached.
    return newInstance(applicationProvider.get());
  }
}
