/*
 * Dagger factory that wraps the Application from its provider in a new AppContextHolder on each
 * get call; nothing is cached.
 */
package unnamed;

import android.app.Application;

import dagger.internal.Factory;
import javax.inject.Provider;

/** A {@link Factory} for {@link AppContextHolder}. */
public final class ApplicationProviderFactory implements Factory<AppContextHolder> {
  private final Provider<Application> applicationProvider;

  public ApplicationProviderFactory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ApplicationProviderFactory create(Provider<Application> applicationProvider) {
    return new ApplicationProviderFactory(applicationProvider);
  }

  /**
   * Builds the holder straight from a given Application without going through the provider.
   */
  public static AppContextHolder newInstance(Application application) {
    return new AppContextHolder(application);
  }

  @Override
  public AppContextHolder get() {
    return newInstance(applicationProvider.get());
  }
}
