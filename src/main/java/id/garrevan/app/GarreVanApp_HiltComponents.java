/*
 * Declares the tree of dependency-injection components for the app and wires each child to its
 * parent. SingletonC is the root. Each builder module at the bottom names one child component in
 * its subcomponents list and binds that child's Builder to the matching Hilt builder type; the
 * parent that installs the module can then create the child. Following those modules gives the
 * tree: SingletonC holds ActivityRetainedC and ServiceC, ActivityRetainedC holds ActivityC and
 * ViewModelC, ActivityC holds FragmentC and ViewC, and FragmentC holds ViewWithFragmentC. Each
 * component implements entry-point and injector interfaces, which adds their methods to what that
 * component can hand out.
 */
package id.garrevan.app;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_RetainedActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import id.garrevan.app.core.common.AppModule;
import id.garrevan.app.core.data.DataModule;
import id.garrevan.app.core.service.ServerService_GeneratedInjector;
import id.garrevan.app.core.service.ServiceEntryPoint;
import id.garrevan.app.core.update.UpdateEntryPoint;
import id.garrevan.app.feature.files.FilesViewModel_HiltModules;
import id.garrevan.app.feature.home.HomeViewModel_HiltModules;
import id.garrevan.app.feature.more.DomainViewModel_HiltModules;
import id.garrevan.app.feature.more.LinuxViewModel_HiltModules;
import id.garrevan.app.feature.more.LogViewModel_HiltModules;
import id.garrevan.app.feature.more.MoreViewModel_HiltModules;
import id.garrevan.app.feature.projects.NewProjectViewModel_HiltModules;
import id.garrevan.app.feature.projects.ProjectDetailViewModel_HiltModules;
import id.garrevan.app.feature.projects.ProjectsViewModel_HiltModules;

import jakarta.inject.Singleton;

/**
 * A collection of components used by the Hilt internals.
 */
public final class GarreVanApp_HiltComponents {
    /**
     * The class only groups nested types and is never instantiated.
     */
    private GarreVanApp_HiltComponents() {
    }

    /**
     * Root component whose own bindings come from AppModule, DataModule and the application
     * context module. Installing ActivityRetainedCBuilderModule and ServiceCBuilderModule is what
     * lets it create those two children. Through GarreVanApp_GeneratedInjector it injects the
     * application object, and through ServiceEntryPoint and UpdateEntryPoint it exposes whatever
     * those interfaces declare. Both the jakarta and javax Singleton annotations are present, so
     * bindings scoped with either one are accepted here and shared within this component.
     */
    @Component(
            modules = {AppModule.class, ApplicationContextModule.class, DataModule.class,
                    HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
                    ActivityRetainedCBuilderModule.class, ServiceCBuilderModule.class}
    )
    @Singleton
    @javax.inject.Singleton
    public abstract static class SingletonC implements
            GarreVanApp_GeneratedInjector,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
            ServiceComponentManager.ServiceComponentBuilderEntryPoint,
            FragmentGetContextFix.FragmentGetContextFixEntryPoint,
            ServiceEntryPoint,
            UpdateEntryPoint,
            SingletonComponent,
            GeneratedComponent {
    }

    /**
     * Child of SingletonC with no modules of its own, so it sees only its parent's bindings.
     * ServerService_GeneratedInjector lets it inject a ServerService.
     */
    @Subcomponent
    public abstract static class ServiceC implements
            ServerService_GeneratedInjector,
            ServiceComponent,
            GeneratedComponent {
        /**
         * Hilt's ServiceComponentManager asks for the general ServiceComponentBuilder, and
         * ServiceCBuilderModule maps that request onto this Builder.
         */
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    /**
     * Child of SingletonC for bindings kept under Hilt's activity-retained lifecycle, which
     * outlasts a single activity instance. Each view model's KeyModule is installed here, while
     * the matching BindsModule sits in ViewModelC, so a new view model needs an entry in both
     * lists. ActivityCBuilderModule and ViewModelCBuilderModule make this component the parent of
     * ActivityC and ViewModelC.
     */
    @Subcomponent(
            modules = {DomainViewModel_HiltModules.KeyModule.class, FilesViewModel_HiltModules.KeyModule.class,
                    HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
                    HiltWrapper_ActivitySavedStateHandleModule.class,
                    HiltWrapper_DefaultViewModelFactories_RetainedActivityModule.class, HomeViewModel_HiltModules.KeyModule.class,
                    LinuxViewModel_HiltModules.KeyModule.class, LogViewModel_HiltModules.KeyModule.class,
                    MoreViewModel_HiltModules.KeyModule.class, NewProjectViewModel_HiltModules.KeyModule.class,
                    ProjectDetailViewModel_HiltModules.KeyModule.class,
                    ProjectsViewModel_HiltModules.KeyModule.class, ActivityCBuilderModule.class,
                    ViewModelCBuilderModule.class}
    )
    @ActivityRetainedScoped
    public abstract static class ActivityRetainedC implements
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint,
            ActivityRetainedComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Child of ActivityRetainedC that injects MainActivity through MainActivity_GeneratedInjector
     * and supplies the default view-model factories to activities. Through its two builder modules
     * it is the parent of FragmentC and ViewC. Dropping either module leaves that builder type
     * unbound, and the FragmentComponentManager or ViewComponentManager entry point declared here
     * depends on it.
     */
    @Subcomponent(
            modules = {HiltWrapper_ActivityModule.class, FragmentCBuilderModule.class,
                    ViewCBuilderModule.class}
    )
    public abstract static class ActivityC implements
            DefaultViewModelFactories.ActivityEntryPoint,
            HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
            MainActivity_GeneratedInjector,
            FragmentComponentManager.FragmentComponentBuilderEntryPoint,
            ViewComponentManager.ViewComponentBuilderEntryPoint,
            ActivityComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * Holds each view model's BindsModule together with Hilt's view-model module and exposes them
     * through ViewModelFactoriesEntryPoint. It installs no builder module, so it has no children.
     */
    @Subcomponent(
            modules = {DomainViewModel_HiltModules.BindsModule.class,
                    FilesViewModel_HiltModules.BindsModule.class,
                    HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
                    HomeViewModel_HiltModules.BindsModule.class, LinuxViewModel_HiltModules.BindsModule.class,
                    LogViewModel_HiltModules.BindsModule.class, MoreViewModel_HiltModules.BindsModule.class,
                    NewProjectViewModel_HiltModules.BindsModule.class,
                    ProjectDetailViewModel_HiltModules.BindsModule.class,
                    ProjectsViewModel_HiltModules.BindsModule.class}
    )
    public abstract static class ViewModelC implements
            HiltViewModelFactory.ViewModelFactoriesEntryPoint,
            ViewModelComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Child of ActivityC with no modules or entry points of its own; it offers only the bindings
     * it inherits.
     */
    @Subcomponent
    public abstract static class ViewC implements
            ViewComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * Child of ActivityC that supplies fragment view-model factories and, through
     * ViewWithFragmentCBuilderModule, can build ViewWithFragmentC.
     */
    @Subcomponent(
            modules = ViewWithFragmentCBuilderModule.class
    )
    public abstract static class FragmentC implements
            DefaultViewModelFactories.FragmentEntryPoint,
            ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
            FragmentComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    /**
     * Leaf component under FragmentC with no modules, so views tied to a fragment see only
     * inherited bindings.
     */
    @Subcomponent
    public abstract static class ViewWithFragmentC implements
            ViewWithFragmentComponent,
            GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    @Module(
            subcomponents = ViewWithFragmentC.class
    )
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    @Module(
            subcomponents = FragmentC.class
    )
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    @Module(
            subcomponents = ViewC.class
    )
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    @Module(
            subcomponents = ViewModelC.class
    )
    interface ViewModelCBuilderModule {
        /**
         * Installed in ActivityRetainedC, so ViewModelC is a sibling of ActivityC rather than its
         * child.
         */
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    @Module(
            subcomponents = ActivityC.class
    )
    interface ActivityCBuilderModule {
        /**
         * Installed in ActivityRetainedC, which makes ActivityC a direct child of the retained
         * component.
         */
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    @Module(
            subcomponents = ActivityRetainedC.class
    )
    interface ActivityRetainedCBuilderModule {
        /**
         * Installed in SingletonC, making the activity-retained component a child of the root.
         */
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    @Module(
            subcomponents = ServiceC.class
    )
    interface ServiceCBuilderModule {
        /**
         * Installed in SingletonC as well, so a service's component is created directly from the
         * root.
         */
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }

}
