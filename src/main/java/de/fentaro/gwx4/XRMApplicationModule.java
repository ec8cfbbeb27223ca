/*
 * Guice module that binds five application-wide types to providers, each of which forwards to an
 * XRMApplication static getter. Fields annotated with @Inject therefore receive the instances the
 * application created in onCreate. Each provider reads the current value when an injection
 * happens. After clearOnExitFromBrowser, for example, later injections receive the new
 * NavigationController while earlier ones keep the old one.
 */
package de.fentaro.gwx4;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;

/**
 * Helper class to inject singleton objects of Gwx4 into activities.<br>
 * Using with annotations @Inject. e.g. @Inject UserProfile userprofile;
 */
public class XRMApplicationModule extends AbstractModule {

    @SuppressWarnings("unused")
    private Context context;

    public XRMApplicationModule(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void configure() {

        // Provider bindings make Guice call get() for each injection instead of constructing these
        // classes itself.
        bind(UserProfile.class).toProvider(UserProfileProvider.class);
        bind(Controller.class).toProvider(ControllerProvider.class);
        bind(NavigationController.class).toProvider(NavigationControllerProvider.class);
        bind(DatabaseHelper.class).toProvider(DatabaseHelperProvider.class);
        bind(Entities.class).toProvider(EntitiesProvider.class);
    }

    /**
     * Forwards to getAppUserProfile, so injection yields an empty profile when none has been
     * stored yet.
     */
    protected static class UserProfileProvider implements Provider<UserProfile> {

        @Override
        public UserProfile get() {
            return XRMApplication.getAppUserProfile();
        }
    }

    /**
     * Gives whatever controller XRMApplication.onCreate created; before onCreate the getter would
     * dereference a null app.
     */
    protected static class ControllerProvider implements Provider<Controller> {

        @Override
        public Controller get() {
            return XRMApplication.getAppController();
        }
    }

    protected static class NavigationControllerProvider implements Provider<NavigationController> {

        @Override
        public NavigationController get() {
            return XRMApplication.getAppNavigationController();
        }
    }

    protected static class DatabaseHelperProvider implements Provider<DatabaseHelper> {

        @Override
        public DatabaseHelper get() {
            return XRMApplication.getAppDatabaseHelper();
        }
    }

    protected static class EntitiesProvider implements Provider<Entities> {

        @Override
        public Entities get() {
            return XRMApplication.getAppEntities();
        }
    }
}
