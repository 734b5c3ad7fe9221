/*
 * Wraps KeyModule's constant true as a Boolean factory: create always returns the same instance,
 * built when InstanceHolder is first touched, and get just boxes the value from provide.
 */
package id.garrevan.app.feature.files;

import dagger.internal.Factory;

public final class FilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FilesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final FilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
