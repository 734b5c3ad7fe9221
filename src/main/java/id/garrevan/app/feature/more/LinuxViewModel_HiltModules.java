/*
 * Registers LinuxViewModel under its class key: BindsModule puts the injected LinuxViewModel into
 * the ViewModel map, and KeyModule puts true under the same key to mark that this view model can
 * be injected.
 */
package id.garrevan.app.feature.more;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LinuxViewModel_HiltModules {
  private LinuxViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(LinuxViewModel.class)
    public abstract ViewModel binds(LinuxViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(LinuxViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
