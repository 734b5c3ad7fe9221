/*
 * Builds ShellToken objects for Dagger, reading one SecretStore from the stored provider on each
 * get() call and passing it to the constructor through newInstance.
 */
package id.garrevan.app.core.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import id.garrevan.app.core.data.SecretStore;

public final class ShellToken_Factory implements Factory<ShellToken> {
  private final Provider<SecretStore> secretsProvider;

  private ShellToken_Factory(Provider<SecretStore> secretsProvider) {
    this.secretsProvider = secretsProvider;
  }

  @Override
  public ShellToken get() {
    return newInstance(secretsProvider.get());
  }

  public static ShellToken_Factory create(Provider<SecretStore> secretsProvider) {
    return new ShellToken_Factory(secretsProvider);
  }

  /**
   * Can be called directly when a SecretStore is already at hand.
   */
  public static ShellToken newInstance(SecretStore secrets) {
    return new ShellToken(secrets);
  }
}
