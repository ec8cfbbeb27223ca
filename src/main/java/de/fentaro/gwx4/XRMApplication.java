/*
 * Android Application subclass that builds the app-wide objects when the process starts and
 * exposes them through static getters. The getters read the static app field set in onCreate, so
 * they work only after onCreate; getAppInjector alone checks for this. XRMApplicationModule reads
 * the same objects through these getters for RoboGuice injection.
 */
package de.fentaro.gwx4;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Injector;

import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.util.FileLogger;

import roboguice.RoboGuice;

public class XRMApplication extends android.app.Application {

    private static FileLogger.Logger logger = FileLogger.getLogger(XRMApplication.class.getSimpleName());
    /**
     * Set in onCreate; every static getter except getAppInjector dereferences it without a null
     * check.
     */
    private static XRMApplication app;

    private Controller controller;
    private NavigationController navigationController;
    private UserProfile userProfile;
    private DatabaseHelper databaseHelper;
    private Entities entities;

    /**
     * Recorded once in onCreate; nothing in this class updates them afterwards.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        // The objects are created before the injector is registered below, so the module's
        // providers, which call the static getters, find them already set.
        app = this;
        navigationController = new NavigationController();
        controller = new Controller(this);
        databaseHelper = DatabaseHelper.getInstance(this);
        entities = Entities.getInstance();

        super.onCreate();

        // The base injector combines RoboGuice's default module with XRMApplicationModule.
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this),
                new XRMApplicationModule(this));

        // Pixel sizes of the display at the moment the application is created.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        logger.d("onCreate()");
    }

    /**
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        logger.e("onLowMemory()");
    }

    /**
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        logger.d("onTerminate()");
    }

    /**
     * Store the UserProfile and hand it over to the Controller.
     *
     * @param up The current user.
     */
    public void storeUserProfile(UserProfile up) {
        // The controller receives the same instance, and later calls to getAppUserProfile return
        // it too.
        userProfile = up;
        controller.transferUserProfileFromXRMApplication(up);
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public Controller getController() {
        return controller;
    }

    public NavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * Reset NavigationController.
     */
    public static void clearOnExitFromBrowser() {
        // Only new lookups get the fresh instance; references obtained earlier still point to the
        // old NavigationController.
        app.navigationController = new NavigationController();
    }

    public static void clearOnExitFromApplication() {
    }

    /**
     * Never returns null: if no profile was stored, an empty one is created lazily. Unlike
     * storeUserProfile, that profile is not passed to the controller.
     */
    public static UserProfile getAppUserProfile() {
        if (app.userProfile == null) {
            app.userProfile = new UserProfile();
        }
        return app.userProfile;
    }

    public static Controller getAppController() {
        return app.controller;
    }

    public static NavigationController getAppNavigationController() {
        return app.navigationController;
    }

    public static DatabaseHelper getAppDatabaseHelper() {
        return app.databaseHelper;
    }

    public static Entities getAppEntities() {
        return app.entities;
    }

    /**
     * Fails with a clear message instead of a NullPointerException when called before onCreate has
     * set app.
     */
    public static Injector getAppInjector() {
        if (app == null)
            throw new IllegalStateException("Can't call getAppInjector before XRMApplitacion onCreate()");
        return RoboGuice.getBaseApplicationInjector(app);
    }

    public static Context getAppContext() {
        return app.getApplicationContext();
    }

}
