/*
 * Hosts the logged-in part of the app: onCreate checks that a login is running, picks the phone or
 * tablet layout, copies per-user settings into shared preferences and hands navigation to the
 * NavigationController, while a restored instance is refused and ends the session instead. The
 * activity and the Controller share browser state: every exit path marks the browser stopping and
 * finishes with a result code, and onStart finishes an activity whose browser is no longer
 * running. A delayed handler message starts one DownloadAppsLicenses task per licensed entity, and
 * each finished task adds its app to the Product and notifies license-check subscribers.
 */
package de.fentaro.gwx4.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.YesNoDialogFragment;
import de.fentaro.gwx4.notifier.Notifiable;
import de.fentaro.gwx4.notifier.Notifier;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Report;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.util.Compatibility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.Locale;

import roboguice.activity.RoboFragmentActivity;

public class XRMBrowser extends RoboFragmentActivity {

	private static FileLogger.Logger logger = FileLogger.getLogger(XRMBrowser.class.getSimpleName());
	/**
	 * Static so getIsPhoneConstant can answer without an instance; it keeps the IS_PHONE extra
	 * read by the last fresh onCreate.
	 */
	private static boolean isPhone;

	@Inject
	private UserProfile userProfile;

	@Inject
	private Controller controller;

	@Inject
	private NavigationController navigationController;

	@Inject
	private Product product;
	
	@Inject
	protected FragmentManager fragmentManager;

	@Inject
	protected DatabaseHelper databaseHelper;

	@Inject
	protected Entities entities;

	private BroadcastReceiver timeChangedReceiver;

	private Preferences pref;

	private String starterLocale;

	private ServerCalls serverCalls = ServerCalls.getInstance();

	/**
	 * Subscribers notified when an application license check has finished
	 */
	private Notifier licenseCheckSubscribtions = new Notifier();

	/**
	 * Runs on the thread that created the activity; it is passed to the new-app dialog and also
	 * receives the delayed license-check message that onStart posts with what 40.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// CLEAR_TOP is set on the market intent; if no app can handle the URI, an error
				// dialog is shown instead.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.fentaro.gwx5"));
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					logger.e("No Market App -> PANIC");
					showAlertDialog(getString(R.string.error), getString(R.string.no_market),
									0);
				}
				break;
			case 40:
				try {
					logger.d("Dashboard starts the app license check");
					// Only details entities that name an app license are checked, and each gets
					// its own task, so n such entities start n parallel downloads.
					for (ProviderEntity e : entities.getEntities()) {
						if (e instanceof BaseDetailsEntity && e.getAppLicenseName() != null) {
							DownloadAppsLicenses dal = new DownloadAppsLicenses((BaseDetailsEntity) e, controller);
							dal.execute(e.getAppLicenseName());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.d("onCreate - " + savedInstanceState);

		// A fresh start does the full setup; a non-null state means the process was restored,
		// which this activity does not support.
		if (savedInstanceState == null) {
			super.onCreate(savedInstanceState);

			// log out automatically when the time or timezone changes
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

			pref = controller.getPreferences();

			timeChangedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
						autoLogout();
					}
				}
			};

			registerReceiver(timeChangedReceiver, intentFilter);

			// Reads the extra without a null check, so the starting intent must carry extras.
			isPhone = this.getIntent().getExtras().getBoolean("IS_PHONE");
			logger.i("isPhone set to: " + isPhone);

			if (controller.isLoginStarted()) {
				// The window feature has to be requested before setContentView or Android throws.
				super.requestWindowFeature(Window.FEATURE_NO_TITLE);
				super.setContentView(isPhone ? R.layout.browser_phone : R.layout.browser_tablet);
				controller.setCurrentActivity(this);
				init();
				// The unique per-user keys are copied into the global keys that onBackPressed and
				// others read, with false when the user never set them.
				Preferences pref = controller.getPreferences();
				pref.setPreference("AUTOLOGIN_FLAG", true);
				pref.setPreference("SETTING_AUTO_LOGIN", pref.getPreference(
								userProfile.getUniquePrefKey("SETTING_AUTO_LOGIN"), false));
				pref.setPreference("SETTING_FORCE_TABLET_MODE", pref.getPreference(
								userProfile.getUniquePrefKey("SETTING_FORCE_TABLET_MODE"), false));

			} else {
				shutDown();
			}
		} else {
			if (XRMApplication.getAppUserProfile() == null)
				logger.e("Application can't start from saved instance --> it should crash");
			// calling super with null discards the saved instance state
			logger.e("Activity can't start from saved instance --> call super oncreate with null");
			// Passing null keeps fragments from being restored from the saved state.
			super.onCreate(null);
			logger.e("Activity can't start from saved instance --> logout");
			Controller controller = XRMApplication.getAppController();
			controller.setBrowserStopping();
			Activity activity = controller.getCurrentActivity();
			if (activity != null) {
				// RESULT_FIRST_USER + 1 is the same code autoLogout sends, so the caller treats a
				// restore like an automatic logout.
				activity.setResult(Activity.RESULT_FIRST_USER + 1);
				activity.finish();
			}
		}

		// if installed gwx is 2.4 and the server supports a newer one --> show new app available dialog
		if (getAppVersion().equals("2.4") && isAvailableHigherServerVersion()) {
			// pref is set only on the fresh-start path, so after a restore the dialog is never
			// shown.
			if (pref != null && !(Boolean) pref.getPreference("DONT_SHOW_NEW_APP_AVAILABLE_DIALOG", false)) {
				showNewAppAvailableDialog();
			}
		}

	}

	private String getAppVersion() {
		PackageManager pm = getPackageManager();
		String pn = getPackageName();

		String appVersion = null;
		try {
			appVersion = pm.getPackageInfo(pn, 0).versionName;
			// A versionName of "2.4.1" becomes "2.4"; a name shorter than three characters throws,
			// is caught, and the method returns "".
			appVersion = appVersion.substring(0, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (appVersion == null) {
			appVersion = "";
		}

		return appVersion;
	}

	private boolean isAvailableHigherServerVersion() {
		String shortServerVersion = getShortServerVersion();
		// An empty server version means no newer server; otherwise, for a server "14.0.2" the
		// major 14 is compared with the minimum product version of the first supported server
		// entry.
		return (!shortServerVersion.equals("") && Integer.parseInt(shortServerVersion) > Product.supportedGWServers[0].minProductVersion);
	}

	private String getShortServerVersion() {
		int calledPid = android.os.Binder.getCallingPid();
		String serverVersion = serverCalls.getServerVersionString(calledPid);
		// Keeps the text before the first dot, so "14.0.2" gives "14"; a version string without a
		// dot makes substring throw.
		return serverVersion != null ? serverVersion.substring(0, serverVersion.indexOf(".")) : "";
	}

	private void showNewAppAvailableDialog() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		try {
			// The dialog gets this activity's handler; an IllegalStateException from showing the
			// dialog (for example after state was saved) is only printed.
			YesNoDialogFragment
					.newInstance(handler, null, getNewAppAvailableDialogTitle(),
									getString(R.string.other_app_in_playstore, "x5") + "\n\n" + getString(R.string.download_it_question),
									R.string.yes, R.string.no, true, getString(R.string.dont_ask_again))
					.show(fragmentTransaction,
							"alertDialog");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void showAlertDialog(String title, String text, int buttonStyle) {

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Removing and dismissing any dialog under the same tag, with its listener cleared, keeps
		// a single "alertDialog" on screen and stops the old one calling back.
		Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			fragmentTransaction.remove(prev);
			if (prev instanceof AlertDialogFragment) {
				((AlertDialogFragment) prev).setListener(null);
				((AlertDialogFragment) prev).dismiss();
			}
		}
		AlertDialogFragment.newInstance(title, text, null, buttonStyle).show(
				fragmentTransaction, "alertDialog");
	}
	
	@Override
	public void onStart() {
		super.onStart();

		logger.d("onStart");

		// browser lock should be released, and rest free
		controller.freeEventLock();

		// the browser was stopped but this activity is still alive
		if (!controller.isBrowserRunning()) {
			logger.e("Browser not running, finish stucked browser activity");
			finish();
		}

		// The license check runs two seconds later, and only while the profile has no license data
		// yet.
		if (controller.getUserProfile().getAppsLicenses() == null) {
			Message message = Message.obtain();
			message.setTarget(handler);
			message.what = 40;
			handler.sendMessageDelayed(message, 2000);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		logger.d("onStop");
		controller.freeEventLock();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.d("onDestroy");
		controller.clearOnExitFromBrowser();

		// The receiver is registered only on the fresh-start path, so a restored instance has
		// nothing to unregister.
		if (timeChangedReceiver != null)
			unregisterReceiver(timeChangedReceiver);

		timeChangedReceiver = null;
	}

	private void init() {
		logger.d("init");
		setRequestedOrientation(isPhone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : Compatibility.getOrientationForLandscape());
		// The country recorded here is what onConfigurationChanged compares against.
		starterLocale = Locale.getDefault().getCountry();
		product.init();
		navigationController.initBrowserNavigation(this);
	}

	public void hideActionBar(boolean flag) {
		View actionBar = findViewById(R.id.include_actionbar);
		if (actionBar != null)
			actionBar.setVisibility(flag ? View.GONE : View.VISIBLE);
		else
			logger.e("hideActionBar() - NULL!");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logger.d("onConfigurationChanged");

		// A change of country while the browser runs ends the session through shutDown.
		if (!starterLocale.equalsIgnoreCase(newConfig.locale.getCountry())) {
			shutDown();
		}
	}

	public void logout() {
		controller.setBrowserStopping();
		// The three exit methods differ only in their result code: logout sends RESULT_FIRST_USER,
		// autoLogout +1 and shutDown +2.
		setResult(RESULT_FIRST_USER);
		logger.d("logout() called...");
		finish();
	}

	public void autoLogout() {
		controller.setBrowserStopping();
		setResult(RESULT_FIRST_USER + 1);
		logger.d("autoLogout() called...");
		finish();
	}

	public void shutDown() {
		controller.setBrowserStopping();
		setResult(RESULT_FIRST_USER + 2);
		logger.d("shutDown() called...");
		finish();
	}

	public void onBackPressed() {
		if (!navigationController.back()) {
			// When navigation has nothing to go back to, auto-login users get the app shut down,
			// others get the log-off screen.
			if ((Boolean) pref.getPreference("SETTING_AUTO_LOGIN", false)) {
				shutDown();
			} else {
				navigationController.showLogOff();
			}
		}
	}

	public static boolean getIsPhoneConstant() {
		return isPhone;
	}

	/**
	 * Sink touch event in dashboard activities, that are under popupwebview in
	 * view hierarchy
	 */
	public void doNothing(View v) {
		logger.w("Touch event sinked. View: " + v.toString());
	}

	private String getDefaultLanguage() {
		return Locale.getDefault().getDisplayLanguage();
	}

	private String getNewAppAvailableDialogTitle() {
		// The default locale's display language is compared with "magyar"; on a match the
		// information title is used, otherwise the cannot-access title.
		return getDefaultLanguage().equalsIgnoreCase("magyar") ? getString(R.string.information) : getString(R.string.cant_access_dialog_title);
	}

	public void subscribeToLicenseChecking(Notifiable subscriber) {
		this.licenseCheckSubscribtions.subscribe(subscriber);
	}

	public void unsubscribeToLicenseChecking(Notifiable subscriber) {
		this.licenseCheckSubscribtions.unsubscribe(subscriber);
	}

	/**
	 * Checks the license of an application for the logged in user
	 */
	public class DownloadAppsLicenses extends AsyncTask<String, Integer, String> {

		/**
		 * One task checks one entity; the license name comes in as the single execute parameter
		 * and is passed through to onPostExecute.
		 */
		private BaseDetailsEntity entity;
		private Controller controller;
		private ServerCalls serverCalls = ServerCalls.getInstance();

		public DownloadAppsLicenses(BaseDetailsEntity entity, Controller controller) {
			this.entity = entity;
			this.controller = controller;
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and writes the result into the shared logged-in user profile.
			UserProfile loggedInUser = controller.getUserProfile();
			if ((entity instanceof Report && !Utility.checkServerVersion(controller.getCurrentActivity(), 14, 0, 2))
							|| (entity instanceof Voucher && !Utility.checkServerVersion(controller.getCurrentActivity(), 14, 0, 1))) {
				// report < 14.0.2 || voucher < 14.0.1 can't handle user "activated" state
				loggedInUser.addAppLicense(params[0], false);
			} else {
				// If the server call fails, the error is logged and no license is recorded for
				// this name.
				try {
					loggedInUser.addAppLicense(params[0], serverCalls.checkUserActivated(android.os.Binder.getCallingPid(), params[0]));
				} catch (Exception e) {
					logger.e("", e);
				}
			}
			// The name is returned whatever the outcome, so onPostExecute looks up whatever the
			// profile now holds for it.
			return params[0];
		}

		@Override
		protected void onCancelled() {
		}

		public void onPostExecute(String appLicenseName) {
			// userProfile will contain the application license
			product.addApp(controller.getUserProfile().getAppLicense(appLicenseName), entity);
			// Subscribers are notified once per finished task, so with several licensed entities
			// they hear several times.
			licenseCheckSubscribtions.deliver();
		}
	}
}
