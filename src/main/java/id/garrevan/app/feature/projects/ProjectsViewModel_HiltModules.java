/*
 * Registers ProjectsViewModel under its class key in two maps. One map holds the view model
 * itself, and the other holds a boolean flag.
 */
package id.garrevan.app.feature.projects;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProjectsViewModel_HiltModules {
  private ProjectsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ProjectsViewModel.class)
    public abstract ViewModel binds(ProjectsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The constant true only marks the key as present, and the value carries nothing else.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ProjectsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
