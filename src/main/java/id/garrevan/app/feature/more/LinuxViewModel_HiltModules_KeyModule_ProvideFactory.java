/*
 * Wraps KeyModule's constant true as a Boolean factory: create always returns the same instance,
 * built on first access to InstanceHolder, and get boxes the value from provide.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;

public final class LinuxViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LinuxViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LinuxViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LinuxViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LinuxViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
