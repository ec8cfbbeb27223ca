package de.fentaro.gwx4.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;

/**
 * Controller class that keeps track of the current activity, the user profile and the event lock.
 * Contains also the instance of the Preference manager.
 *
 */
public class Controller {
	public static final int ACTIVITY_ID_LOGIN = 1;
	public static final int ACTIVITY_ID_BROWSER = 2;
	
	private static FileLogger.Logger logger = FileLogger.getLogger(Controller.class.getSimpleName());
	
	/* keeps track of current activity displayed*/
	private FragmentActivity currentActivity;
	/* Preferences controller class */
	private Preferences preferences; 
	
	private volatile boolean browserActivityStarted;
	// true while the browser is not running or about to stop
	private volatile boolean browserIsAboutToStop = true;
	
	/**
	 * False while an event holds the lock. It is reset by freeEventLock(), by registering any
	 * activity and by browser exit.
	 */
	private volatile Boolean isEventLockFree = Boolean.valueOf(true);
	/* counter for getUniqueId() */
	private int unique_id;

	private UserProfile userProfile;
	/**
	 * single constructor
	 */
	public Controller(Context context) {
		preferences = Preferences.getInstance(context);
		// IDs start at 1 and count up by one per getUniqueId() call.
		unique_id = 1;
	}
	
	/**
	 * This method resets the application when a login is ready to take place so that no data is available from previous logins 
	 */
	public void clearOnLogin()
	{
		logger.d("clearOnLogin");
		
		logger.v("LoginTask -  SchemaLoader.resetSchemas()");
		FormSchema.resetSchemas();
		logger.v("LoginTask -  SchemaLoader.resetSchemas() DONE");
	}
	
	public void clearOnExitFromBrowser()
	{
		// The teardown runs only once per browser start. XRMApplication is cleared even when this
		// is skipped.
		if (browserActivityStarted == true)
		{
			// Mark stopping first so no new event lock is granted during teardown.
			browserIsAboutToStop = true;
			
			// log time needed to clear the cache
			long startTime = System.currentTimeMillis();

			FormSchema.resetSchemas();
			
			browserActivityStarted = false;
			
			// cancel all pending downloads
			DownloadQueue downloadQueue = DownloadQueue.getInstance();			
			downloadQueue.cancelAll();
			
			// Release a lock still held at exit so the next session can take events.
			freeEventLock();
			
			
			logger.d("clearOnExitFromBrowser (" + (System.currentTimeMillis() - startTime) +"ms)");
		}
		
		// clear XRMApplication
		XRMApplication.clearOnExitFromBrowser(); 
	}
	
	public void clearOnExitFromApplication()
	{
		// the application can only be closed once, so check if the application hasn't be closed before...
		if (userProfile != null)
		{
			// log time needed to clear the cache
			long startTime = System.currentTimeMillis();
			// set the userProfile to null so that the the first if statement of this method prevents this method
			// from being executed again
			userProfile = null;
			
			// clear the server provider cache
			getContext().getContentResolver().delete(ServerProvider.CLEAR_CACHE_URI, null, null);

			// The user profile is already null here, so a browser registered later is finished at
			// once.
			clearOnExitFromBrowser();
				
			// set the current activity to null, so that no activity can be found
			setCurrentActivity(null);
			
			// clear the preferences instance
			Preferences.clearInstance();
			
			logger.d("clearOnExitFromApplication (" + (System.currentTimeMillis() - startTime) +"ms)");
		}
		
		// clear XRMApplication
		XRMApplication.clearOnExitFromApplication();
	}
	
	/**
	 * Method to get a unique ID.
	 * 
	 * @return a new unique id
	 */
	public int getUniqueId() {
		return unique_id++;
	}
	
	/**
	 * Method called from activities to register themselves as the current activity.
	 * Passing null unregisters the login activity or finishes a running browser.
	 * 
	 * @param currentActivity The current activity needs to be Fragment
	 */
	public void setCurrentActivity(FragmentActivity currentActivity) {
		// On null, a Login reference is dropped. An XRMBrowser stays referenced but is finished.
		// Any other activity is left as it is.
		if (currentActivity == null) {
			if (this.currentActivity instanceof Login) {
				this.currentActivity = null;
			} else if (this.currentActivity instanceof XRMBrowser) {
				setBrowserStopping();
				this.currentActivity.setResult(3);
				this.currentActivity.finish();
			}
		} else {
			if (currentActivity instanceof XRMBrowser) {
				// A browser without a profile is still stored as current below, but it finishes
				// immediately.
				if (userProfile == null) {
					setBrowserStopping();
					currentActivity.setResult(3);
					currentActivity.finish();
				} else {
					browserActivityStarted = true;
					browserIsAboutToStop = false;
				}
			}
			// A new activity always starts with the lock free, so a lock held by the previous
			// activity cannot block it.
			isEventLockFree = true;
			this.currentActivity = currentActivity;
		}
		logger.d("Current activity registered: " + this.currentActivity);
	}
	
	/**
	 * 
	 * @return current activity if any
	 */
	public FragmentActivity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * 
	 * @return the application context
	 */
	public Context getContext() {
		return XRMApplication.getAppContext();
	}
	
	/**
	 * @return current preferences
	 */
	public Preferences getPreferences() {
		return preferences;
	}
	
	public void transferUserProfileFromXRMApplication(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
	
	public UserProfile getUserProfile() {
		// Never returns null. A fresh empty profile is stored, so isLoginStarted() is true
		// afterwards.
		if (userProfile == null) {
			setBrowserStopping();
			if (currentActivity != null && !(currentActivity instanceof Login)) {
				currentActivity.setResult(3);
				currentActivity.finish();
			}
			this.userProfile = new UserProfile();
		}
		return this.userProfile;
	}
	
	/**
	 * Set the stopping status to true.
	 */
	public void setBrowserStopping() {
		logger.d("setBrowserStopping() called...");
		browserIsAboutToStop = true;
	}
	
	public boolean isBrowserRunning() {
		return !browserIsAboutToStop;
	}
	
	/**
	 * Acquires an 'event lock' for the currently running activity.
	 * 
	 * isEventLockFree will be set to false if the application acquires
	 * the event lock. The lock is necessary because some events 
	 * can happen at the same time, i.e. screen rotation and a button click
	 * or two button clicks at the same time.
	 * 
	 * Activities that call this method need to free the 'event lock'
	 * after their processing so that all other events can be
	 * handled again.
	 * 
	 * If the user app does not acquire the event lock, it should ignore
	 * the event.
	 * 
	 * @return true if the event lock could be acquired, false otherwise
	 */
	public boolean getEventLock(int activityID) {
		boolean result = false;
		
		// The lock is granted only when the caller's ID matches the type of the current activity;
		// otherwise the result stays false.
		if (currentActivity instanceof Login && activityID == ACTIVITY_ID_LOGIN) {
			result = isEventLockFree;
		} else if (currentActivity instanceof XRMBrowser && activityID == ACTIVITY_ID_BROWSER) {
			NavigationController navCtrl = XRMApplication.getAppNavigationController();
			if (navCtrl.getActiveTabController() != null && navCtrl.getActiveTabController().getTopLayer() != null) {
				result = !browserIsAboutToStop && !navCtrl.getActiveTabController().getTopLayer().isAnimating() && isEventLockFree && navCtrl.getActiveTabController().getTopLayer().isLayerFragmentsCreated();
			} else {
				// Without an active tab or top layer, the browser cannot handle events. It is
				// finished and the warning below is skipped.
				setBrowserStopping();
				currentActivity.setResult(3);
				currentActivity.finish();
				return false;
			}
		}
		
		if (result) {
			isEventLockFree = false;
		} else {
			logger.w("Couldn't acquire event lock!");
			// Prints the caller's stack for diagnosis without throwing.
			new Exception("Couldn't acquire event lock!").printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * This method MUST be called after the event lock was acquired by calling {@link Controller#getEventLock(int)}
	 * and the processing of the acquired event is finished.
	 */
	public void freeEventLock() {
		isEventLockFree = true;
	}
	
	public boolean isLoginStarted() {
		return userProfile != null;
	}
	
	/**
	 * Method used to hide the software keyboard.
	 */
	public void hideKeyboard()
	{
		if (currentActivity != null)
		{
	        InputMethodManager inputManager = (InputMethodManager)currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        View focusedView = currentActivity.getCurrentFocus();
	        
	        // The window token comes from the focused view, so nothing is hidden when no view has
	        // focus.
	        if (focusedView != null)
	        {
	        	inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	        }
		}
	}
}
