/*
 * Registers FilesViewModel in a ViewModel map keyed by its class: BindsModule maps that class key
 * to the injected FilesViewModel, typed as ViewModel, and KeyModule maps the same class key to
 * true, which marks the view model as available.
 */
package id.garrevan.app.feature.files;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FilesViewModel_HiltModules {
  private FilesViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(FilesViewModel.class)
    public abstract ViewModel binds(FilesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(FilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
