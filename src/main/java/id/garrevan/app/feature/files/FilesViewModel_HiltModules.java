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
    @LazyClassKey(FilesViewModel.class)
    public abstract ViewModel binds(FilesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
