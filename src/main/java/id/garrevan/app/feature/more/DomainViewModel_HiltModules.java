/*
 * Registers DomainViewModel under its class key: BindsModule binds the injected DomainViewModel
 * into the ViewModel map, and KeyModule adds true under the same key, marking the class as a view
 * model that can be injected.
 */
package id.garrevan.app.feature.more;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DomainViewModel_HiltModules {
  private DomainViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(DomainViewModel.class)
    public abstract ViewModel binds(DomainViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(DomainViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
