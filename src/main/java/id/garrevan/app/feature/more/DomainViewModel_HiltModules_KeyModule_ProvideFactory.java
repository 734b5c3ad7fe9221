/*
 * Wraps KeyModule's constant true as a Boolean factory: create always hands back one shared
 * instance, made when InstanceHolder is first loaded, and get boxes the result of provide.
 */
package id.garrevan.app.feature.more;

import dagger.internal.Factory;

public final class DomainViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DomainViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DomainViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DomainViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DomainViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
