/*
 * Wraps KeyModule's constant true as a Boolean factory: create always returns one shared instance,
 * made when InstanceHolder is first touched, and get boxes the value from provide.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;

public final class LogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LogViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
