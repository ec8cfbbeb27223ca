/*
 * Runs the login screen: it fills the form from saved preferences and, on a button press or an
 * autologin, starts a LoginTask. The task's background loop writes server and account rows through
 * the content resolver and walks a fixed list of ports until one is accepted. On success it builds
 * the user profile, pushes per-user cockpit settings to the provider and starts the browser
 * activity for result. On failure onError picks an error dialog from the returned code. The worker
 * thread reaches the views only through baseHandler messages, and the shared fields loginPressed,
 * async and the port field tie each task to the buttons.
 */
package de.fentaro.gwx4.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.animation.Animations;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.YesNoDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.LoginEventListener;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.Account;
import de.fentaro.gwx4.provider.entity.ErrorLog;
import de.fentaro.gwx4.provider.entity.Server;
import de.fentaro.gwx4.util.CampusSemesterHelper;
import de.fentaro.gwx4.util.Compatibility;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.widget.LoginProgressBar;

import java.util.Locale;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Acts as the LoginEventListener of its own LoginTask, so progress text and error codes from the
 * task come back to onUpdate and onError in this class.
 */
public class Login extends RoboFragmentActivity implements AlertDialogFragmentListener, LoginEventListener {

	/**
	 * Supported ports for connecting.
	 */
	private static final int[] DEFAULT_PORTS = new int[] { 80, 8080, 81, 82 };
	/**
	 * The SSL checkbox decides which of the two lists a task rotates through, and the first entry
	 * of each list (80 or 443) is the value the checkbox writes into the port field.
	 */
	private static final int[] SSL_DEFAULT_PORTS = new int[] { 443, 8443 };

	/**
	 * One static logger shared by every instance and by the inner LoginTask.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger("Login Activity");
	/**
	 * This flag indicates that the button is already pressed. It prevents the
	 * button from double processing when two events are created almost at the
	 * same time.
	 * 
	 */
	private boolean loginPressed;

	// XRM resources
	@Inject
	private Resources resources;

	// XRM database
	@Inject
	private ContentResolver contentResolver;
	@Inject
	private DatabaseHelper databaseHelper;
	/**
	 * Supplies the content URIs of the account and server tables that checkLogin and
	 * createUserProfile read and write.
	 */
	@Inject
	protected Entities entities;

	// GUI elements
	@InjectView(R.id.login_ll)
	protected LinearLayout loginLayout;
	@InjectView(R.id.pref_ll)
	protected LinearLayout pref_ll;
	@InjectView(R.id.logo_rl)
	protected RelativeLayout logoLayout;
	@InjectView(R.id.form_ll)
	protected LinearLayout formLayout;
	@InjectView(R.id.info_ll)
	protected RelativeLayout info_ll;
	@InjectView(R.id.path_tv)
	protected TextView path_et;
	@InjectView(R.id.info_tv)
	protected TextView info_tv;
	@InjectView(R.id.login_btn)
	protected Button login_btn;
	@InjectView(R.id.pref_btn)
	protected ImageButton pref_btn;
	@InjectView(R.id.prefOk_btn)
	protected Button prefOk_btn;
	@InjectView(R.id.cancel_btn)
	protected ImageButton cancel_btn;
	@InjectView(R.id.ssl_cb)
	protected CheckBox sslCheck;

	/**
	 * Not injected: onCreate points it at one of two tenant views depending on
	 * Product.TENANT_ON_SECOND, so it is null until onCreate has run.
	 */
	protected TextView client_et;

	@InjectView(R.id.username_tv)
	protected TextView username_et;
	@InjectView(R.id.password_tv)
	protected TextView password_et;
	@InjectView(R.id.server_tv)
	protected TextView server_et;
	@InjectView(R.id.port_tv)
	protected TextView port_et;
	@InjectView(R.id.progress_pb)
	protected LoginProgressBar xrmProgressBar;

	@Inject
	protected FragmentManager fragmentManager;

	// used for the animations
	private DisplayMetrics metrics;
	/**
	 * Widths in dp used by maxTabCount: the first two are subtracted from the screen width, and
	 * the third is added to the 180dp tab width to give the worst-case width of one tab.
	 */
	private static final int HOME_AND_BACK_BUTTON_SIZE_IN_DP = 130;
	private static final int LOGOUT_BUTTON_PLACEHOLDER_SIZE_IN_DP = 150;
	private static final int TAB_SIZE_OVERHEAD_IN_DP = 50;

	// used for determine the correct layout (phone|tablet)
	private boolean isPhone = false;
	private static final String PIA_CHECK_LOGIN_URL_SUFFIX = "/externalservice/iphone/subscription";

	// used for server calls
	private ServerCalls serverCalls = ServerCalls.getInstance();

	// Controller, Application
	@Inject
	private Controller controller;

	/**
	 * Taken from the controller in onCreate; savePreferencesAndStartXRMBrowser fetches its own
	 * reference and setSemesterGgguid writes through Preferences.getInstance instead.
	 */
	private Preferences pref;

	// Language of device on login
	private String starterLocale;

	// To check if we are on the first start
	private boolean checkAutologin = true;

	/**
	 * The most recent LoginTask, replaced on each new start; the cancel button and onDestroy stop
	 * whichever task it holds, and onDestroy then clears it.
	 */
	private LoginTask async;

	// Handler for processing GUI from other Threads
	private Handler baseHandler = new Handler() {
		// Runs on the main thread so LoginTask can change views from doInBackground. What 21 sets
		// the port field and also stores that value as the Port preference, 38 sets the progress
		// text, and 39 fades the info box and the cancel button out when the object is 8 and in
		// for any other value.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:
				port_et.setText((String) msg.obj);
				pref.setPreference("Port", msg.obj);
				break;
			case 38:
				info_tv.setText((String) msg.obj);
				break;
			case 39:
				// The object is cast to Integer, so senders must pass a boxed int; onPreExecute
				// sends 0 to show, while forceStop and forceHideLoginInfoAndReenableFormViews send
				// 8 to hide.
				if (((Integer) msg.obj).equals(8)) {
					// hide
					info_ll.setVisibility(View.GONE);
					cancel_btn.setVisibility(View.GONE);
					ObjectAnimator fade_info_ll = ObjectAnimator.ofFloat(info_ll, "alpha", 1f, 0f);
					ObjectAnimator fade_cancel_btn = ObjectAnimator.ofFloat(cancel_btn, "alpha", 1f, 0f);
					Animations.animateTogether(fade_info_ll, fade_cancel_btn);
				} else {
					info_ll.setVisibility(View.VISIBLE);
					cancel_btn.setVisibility(View.VISIBLE);
					ObjectAnimator fade_info_ll = ObjectAnimator.ofFloat(info_ll, "alpha", 0f, 1f);
					ObjectAnimator fade_cancel_btn = ObjectAnimator.ofFloat(cancel_btn, "alpha", 0f, 1f);
					Animations.animateTogether(fade_info_ll, fade_cancel_btn);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Static so maxTabCount can be called without an instance; they hold what the last onCreate
	 * measured and are zero before any onCreate.
	 */
	public static int widthPixels;
	public static int heightPixels;
	public static int maxTabWidthPX;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controller must know this activity and hand out the preferences
		// before updateDisplay and the listeners read pref, and isPhone must be known before the
		// orientation and layout are chosen from it.
		super.onCreate(savedInstanceState);

		logger.d("onCreate");

		// Remembered so onConfigurationChanged can finish the activity when the device country
		// changes while the screen is open.
		starterLocale = Locale.getDefault().getCountry();
		controller.setCurrentActivity(this);
		pref = controller.getPreferences();

		isPhone = detectIfRunningOnPhone(); // determine if on phone or on tablet, and do only what needs to be done
		// Puts the detected layout type on this activity's intent extras.
		getIntent().putExtra("IS_PHONE", isPhone);

		// LANDSCAPE on tablets, PORTRAIT on phones.
		getRequestedOrientation();
		setRequestedOrientation(isPhone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : Compatibility.getOrientationForLandscape());

		// layout/resource will be determined automatically depending on screen size (phone|tablet)
		setContentView(isPhone ? R.layout.loginscreen_phone : R.layout.loginscreen_tablet);

		// determine metrics for correct animation
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		// 180dp in pixels, the same tab width that maxTabCount uses in dp.
		maxTabWidthPX = (int) Graphics.convertDpToPixel(180);

		// Shows versionName and versionCode, for example 2.1 (v34); any failure of the package
		// lookup only prints the stack trace and leaves the view's text as it was.
		try {
			PackageManager manager = this.getPackageManager();
			String pn = this.getPackageName();
			String versionName = manager.getPackageInfo(pn, 0).versionName;
			int versionN = manager.getPackageInfo(pn, 0).versionCode;
			((TextView) findViewById(R.id.version_tv)).setText(versionName + " (v" + versionN + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The tenant field sits in one of two places in the layout; when the first is used, the
		// placeholder and, on phones, imageView1 are hidden and the login layout gets 10 extra
		// pixels of top padding.
		if (Product.TENANT_ON_SECOND) {
			client_et = (TextView) findViewById(R.id.mandant2);
		} else {
			client_et = (TextView) findViewById(R.id.mandant1);
			findViewById(R.id.placeholder_tv).setVisibility(View.GONE);
			if (isPhone) {
				findViewById(R.id.imageView1).setVisibility(View.GONE);
			}
			loginLayout.setPadding(loginLayout.getPaddingLeft(), loginLayout.getPaddingTop() + 10, loginLayout.getPaddingRight(),
					loginLayout.getPaddingBottom());
		}
		client_et.setVisibility(View.VISIBLE);

		// if we the product HAS_PATH, we use the path_et, otherwise it is not required
		path_et.setVisibility(Product.HAS_PATH ? View.VISIBLE : View.GONE);

		sslCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each toggle overwrites the port field with 443 when checked and 80 when
				// unchecked, so a custom port the user typed is replaced.
				String port = port_et.getText().toString();

				if (port == null) {
					return;
				}

				port_et.setText(sslCheck.isChecked() ? "443" : "80");

			}
		});

		// Setup the main buttons
		login_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// loginPressed blocks a second tap until the task ends; it is reset in
				// onPostExecute, onCancelled and forceStop, or right here when the controller
				// refuses event lock 1.
				if (!loginPressed) {
					loginPressed = true;

					if (controller.getEventLock(1)) {
						// use base for other login expensive cases
						async = new LoginTask(Login.this, false);
						async.setLoginEventListener(Login.this);
						async.execute();
						// The lock is freed as soon as the task is queued, so it guards only the
						// start of a login, not the whole run.
						controller.freeEventLock();
					} else {
						loginPressed = false;
					}
				}
			}
		});
		// The preferences button and the OK button share one listener because change toggles
		// between the login form and the preferences form.
		View.OnClickListener okListener = new View.OnClickListener() {

			public void onClick(View arg0) {
				change();
			}
		};

		pref_btn.setOnClickListener(okListener);
		prefOk_btn.setOnClickListener(okListener);

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			// forceStop restores the port and the form at once; the server call already under way
			// in doInBackground is not interrupted, but once running is false the loop stops and
			// onPostExecute does nothing.
			public void onClick(View arg0) {
				// stop connecting
				async.forceStop();
				logger.e("CANCEL CLICKED!!");
			}
		});
		

		// enables Login -> XRM# on autologin
		checkAutologin = true;

		updateDisplay();
	}

	/**
	 * Resets the progress bar on start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		xrmProgressBar.resetState();
	}

	/**
	 * Use UI Handler to update from different posting packets
	 * 
	 * @param handler
	 * @param messageID
	 * @param messageContent
	 */
	public void messageToUIThread(Handler handler, int messageID, Object messageContent) {
		// Sends with no delay.
		messageToUIThread(handler, messageID, messageContent, 0L);
	}

	/**
	 * Use UI Handler to update from different posting packets
	 * 
	 * @param handler
	 * @param messageID
	 * @param messageContent
	 * @param delay
	 */
	public void messageToUIThread(Handler handler, int messageID, Object messageContent, long delay) {
		// Message.obtain takes a pooled message; obj stays unset for null content, and the message
		// is delivered after delay milliseconds on the handler's thread, which for baseHandler is
		// the main thread.
		Message message = Message.obtain();
		message.what = messageID;
		if (messageContent != null)
			message.obj = messageContent;
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * Updates the display
	 */
	protected void updateDisplay() {
		// The password field is not filled here; it is restored from preferences only for
		// autologin in onWindowFocusChanged.
		username_et.setText((String) pref.getPreference("UserName", ""));
		client_et.setText((String) pref.getPreference("Client", ""));
		server_et.setText((String) pref.getPreference("Server", ""));
		path_et.setText((String) pref.getPreference("Path", ""));
		port_et.setText((String) pref.getPreference("Port", ""));
		sslCheck.setChecked((Boolean) pref.getPreference("SSL", false));
	}

	/**
	 * Responses to the lauch of the XRM#Browser Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one savePreferencesAndStartXRMBrowser uses. Result 2 only reopens
		// the form, 1 also clears the autologin flag and the password field, 4 clears the flag and
		// finishes, and any other result finishes; other request codes are ignored.
		controller.setCurrentActivity(this);
		logger.d("onActivityResult");
		if (requestCode == 1) {
			if (resultCode == 2) {
				openAgain();
			} else if (resultCode == 1) {
				pref.setPreference("AUTOLOGIN_FLAG", false);
				password_et.setText("");
				openAgain();
			} else if (resultCode == 4) {
				pref.setPreference("AUTOLOGIN_FLAG", false);
				finish();
			} else {
				finish();
			}
		}
	}

	/**
	 * Slides the logo and the form from their pushed-apart offsets (half their heights vertically
	 * on phones, 180dp horizontally on tablets) back to zero and re-enables the form when the form
	 * animation ends. For instant, each animator's duration is set to 0 before both are handed to
	 * Animations.animateTogether with the configured login duration.
	 */
	public void open(boolean instant) {
		xrmProgressBar.dismiss();
		ObjectAnimator logoAnimation, loginAnimation;
		if (isPhone) {
			logoAnimation = ObjectAnimator.ofFloat(logoLayout, "translationY", logoLayout.getHeight() / 2, 0);
			loginAnimation = ObjectAnimator.ofFloat(formLayout, "translationY", -formLayout.getHeight() / 2, 0);
		} else {
			logoAnimation = ObjectAnimator.ofFloat(logoLayout, "translationX", 180f * metrics.density, 0);
			loginAnimation = ObjectAnimator.ofFloat(formLayout, "translationX", -180f * metrics.density, 0);
		}
		loginAnimation.addListener(new AnimatorListenerAdapter() {

			/**
			 * Makes sure the login layouts views cannot be used until the animation ends.
			 */
			@Override
			public void onAnimationEnd(Animator animation) {
				Utility.enableView(formLayout, true);
			}
		});
		if (instant) {
			logoAnimation.setDuration(0);
			loginAnimation.setDuration(0);
		}
		int durationMS = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_login);
		Animations.animateTogether(durationMS, logoAnimation, loginAnimation);
	}

	/**
	 * The reverse of open: both layouts slide out, the form is disabled when the animation starts
	 * so taps during the swap do nothing, and at the end the visible form is toggled and
	 * open(false) slides everything back in.
	 */
	private void change() {
		ObjectAnimator logoAnimation, loginAnimation;
		if (isPhone) {
			logoAnimation = ObjectAnimator.ofFloat(logoLayout, "translationY", 0, logoLayout.getHeight() / 2);
			loginAnimation = ObjectAnimator.ofFloat(formLayout, "translationY", 0, -formLayout.getHeight() / 2);

		} else {
			logoAnimation = ObjectAnimator.ofFloat(logoLayout, "translationX", 0, 180f * metrics.density);
			loginAnimation = ObjectAnimator.ofFloat(formLayout, "translationX", 0, -180f * metrics.density);
		}
		loginAnimation.addListener(new AnimatorListenerAdapter() {

			/**
			 * Makes sure the login layouts views cannot be used while the animation runs. (The currently visible view disappears and for
			 * a few ms nothing is visible)
			 */
			@Override
			public void onAnimationStart(Animator animation) {
				Utility.enableView(formLayout, false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				changeVisibleForm();
				open(false);
			}

		});
		int durationMS = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_login);
		Animations.animateTogether(durationMS, logoAnimation, loginAnimation);
	}

	/**
	 * Called from the background loop only after a successful login, so the saved values are ones
	 * the server accepted; the password is saved too, which autologin reads back later.
	 */
	private void savePreferencesAndStartXRMBrowser() {
		// -- saving usernames, password, server, port --

		// Persist the parameters
		Preferences pref = controller.getPreferences();

		// Values
		pref.setPreference("UserName", username_et.getText().toString());
		pref.setPreference("Client", client_et.getText().toString());
		pref.setPreference("Server", server_et.getText().toString());
		pref.setPreference("Path", path_et.getText().toString());
		pref.setPreference("Port", port_et.getText().toString());
		pref.setPreference("Password", password_et.getText().toString());
		pref.setPreference("SSL", sslCheck.isChecked());

		// -- open the XRMBrowser --

		Intent intent = new Intent(this, XRMBrowser.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The SSL extra is always true whatever the checkbox says; the checkbox state itself is
		// saved under the SSL preference above.
		intent.putExtra("SSL", true);
		intent.putExtra("IS_PHONE", isPhone);
		// Skips the start when the controller's current activity is already the browser, so a
		// second finished login cannot stack another browser.
		if (!(controller.getCurrentActivity() instanceof XRMBrowser)) {
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Toggles between the login and preferences forms based on whether the login form is currently
	 * visible.
	 */
	private void changeVisibleForm() {
		if (loginLayout.getVisibility() == View.VISIBLE) {
			loginLayout.setVisibility(View.GONE);
			pref_ll.setVisibility(View.VISIBLE);
		} else {
			loginLayout.setVisibility(View.VISIBLE);
			pref_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Used after returning from the browser: forces the login form visible, hides preferences and
	 * info, and puts the layouts at rest through an instant open.
	 */
	public void openAgain() {
		loginLayout.setVisibility(View.VISIBLE);
		pref_ll.setVisibility(View.GONE);
		info_ll.setVisibility(View.GONE);
		open(true);
	}

	/**
	 * Sets the same page size of 50 on the server session for this process's calling pid and on
	 * the static adapter setting, so both page alike.
	 */
	private void setRowsPerPage() {
		// fill rows per page
		int rows_per_page = 50;
		serverCalls.getSession(Binder.getCallingPid()).setRowsPerPage(rows_per_page);
		LazyLoaderCursorAdapter.setRowsPerPage(rows_per_page);
	}

	/**
	 * Each cockpit setter reads a per-user boolean through getUniquePrefKey, false when unset, and
	 * hands it to the server provider by inserting on its own URI; these inserts run after the
	 * profile exists so the per-user key can be built.
	 */
	private void setTasksInCockpit() {
		boolean tasks_in_cockpit = (Boolean) pref.getPreference(Login.getUniquePrefKey("SETTING_DISPLAY_TASKS"), false);
		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("tasks_in_cockpit", tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_TASKS_IN_COCKPIT_URI, values);
	}

	/**
	 * Same pattern as setTasksInCockpit, for the only-unfinished-tasks flag.
	 */
	private void setOnlyUnfinishedTasksInCockpit() {
		boolean only_unfinished_tasks_in_cockpit = (Boolean) pref.getPreference(
				Login.getUniquePrefKey("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS"), false);

		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("only_unfinished_tasks_in_cockpit", only_unfinished_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI, values);
	}

	/**
	 * Same pattern, for the finished-but-open-tasks flag.
	 */
	private void setFinishedButOpenTasksInCockpit() {
		boolean finished_but_open_tasks_in_cockpit = (Boolean) pref.getPreference(
				Login.getUniquePrefKey("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS"), false);

		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("finished_but_open_tasks_in_cockpit", finished_but_open_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI, values);
	}

	/**
	 * Same pattern, for the jobs flag.
	 */
	private void setJobsInCockpit() {
		boolean jobs_in_cockpit = (Boolean) pref.getPreference(Login.getUniquePrefKey("SETTING_DISPLAY_JOBS"), false);
		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("jobs_in_cockpit", jobs_in_cockpit);
		contentResolver.insert(ServerProvider.SET_JOBS_IN_COCKPIT_URI, values);
	}

	/**
	 * Same pattern, for the opportunities flag.
	 */
	private void setOpportunitiesInCockpit() {
		boolean opportunities_in_cockpit = (Boolean) pref.getPreference(Login.getUniquePrefKey("SETTING_DISPLAY_OPPORTUNITIES"),
				false);

		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("opportunities_in_cockpit", opportunities_in_cockpit);
		contentResolver.insert(ServerProvider.SET_OPPORTUNITIES_IN_COCKPIT_URI, values);
	}

	/**
	 * Same pattern, for the phone calls flag.
	 */
	private void setPhonecallsInCockpit() {
		boolean phonecalls_in_cockpit = (Boolean) pref.getPreference(Login.getUniquePrefKey("SETTING_DISPLAY_PHONECALLS"), false);

		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("phonecalls_in_cockpit", phonecalls_in_cockpit);
		contentResolver.insert(ServerProvider.SET_PHONECALLS_IN_COCKPIT_URI, values);
	}

	// set server call connection timeout
	private void setConnectionTimeout() {
		// A fixed value, inserted once at the start of doInBackground so it is in place before the
		// first port is tried.
		int connection_timeout = 60000;
		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("connection_timeout", connection_timeout);
		contentResolver.insert(ServerProvider.SET_CONNECTION_TIMEOUT_URI, values);
	}

	/**
	 * An empty stored value falls back to the default semester from CampusSemesterHelper, and that
	 * default is saved under the same per-user key so the next call reads it back.
	 */
	private void setSemesterGgguid() {
		String semesterGguid = (String) pref.getPreference(Login.getUniquePrefKey("SEMESTER_GGUID"), "");
		if (Utility.isEmpty(semesterGguid)) {
			semesterGguid = CampusSemesterHelper.getDefaultSemester().gguid.idAsText;
			Preferences.getInstance(Login.this).setPreference(Login.getUniquePrefKey("SEMESTER_GGUID"), semesterGguid);
		}
		// call content provider to set in db
		ContentValues values = new ContentValues();
		values.put("semester_gguid", semesterGguid);
		contentResolver.insert(ServerProvider.SET_SEMESTER_GGUID_URI, values);
	}

	/**
	 * Copies the form into a new UserProfile, adds the first account row and two license flags,
	 * and stores it in the application. It runs on the LoginTask thread, so both license checks
	 * block that thread. It returns false only for an IllegalStateException; other exceptions
	 * reach the catch-all in doInBackground.
	 */
	private boolean createUserProfile(Context context) {
		boolean ret = false;
		try {
			final UserProfile profile = new UserProfile();

			profile.setUserName(username_et.getText().toString());
			profile.setPassword(password_et.getText().toString());
			profile.setClient(client_et.getText().toString());
			profile.setHost(server_et.getText().toString());
			String port = port_et.getText().toString();
			// An empty port leaves the profile's own default; a non-number is logged and likewise
			// skipped.
			if (port != null) {
				try {
					if (!port.equals(""))
						profile.setPort(Integer.parseInt(port));
				} catch (NumberFormatException ex) {
					logger.e("INVALID INT: " + port);
				}
			}
			profile.setPath(null);
			profile.setSSL(sslCheck.isChecked());

			// -- load the user profile information --
			String ggguid = "";
			String displayname = "";
			String description = "";
			Cursor c = managedQuery(entities.account.getContentUri(), new String[] { Account.GGUID.name, Account.DISPLAYNAME.name,
					Account.DESCRIPTION.name }, null, null, null);
			// Only the first account row is read; with no rows or a null cursor the three values
			// stay empty strings.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				ggguid = CursorUtility.getString(c, Account.GGUID.name);
				displayname = CursorUtility.getString(c, Account.DISPLAYNAME.name);
				description = CursorUtility.getString(c, Account.DESCRIPTION.name);
			}

			profile.setGGUID(ggguid);
			profile.setDisplayName(displayname);
			profile.setDescription(description);

			boolean request_exchangeconnect_task_status_licensed = checkUserLicenseActivated("exchangeconnecttodo");

			boolean request_exchangeconnect_appointment_status_licensed = checkUserLicenseActivated("exchangeconnectappointment");

			profile.setExchangeConnectTaskLicensed(request_exchangeconnect_task_status_licensed);
			profile.setExchangeConnectAppointmentLicensed(request_exchangeconnect_appointment_status_licensed);

			// Hint text and the ugr list load on their own thread, so the profile is stored below
			// before they finish.
			Thread t = new Thread(new Runnable() {

				public void run() {
					profile.loadHintText();
					profile.reloadUgrList();
				}
			});
			t.start();

			// -- save the user profile --
			((XRMApplication) getApplication()).storeUserProfile(profile);

			ret = true;
		} catch (IllegalStateException ex) {
			logger.e("", ex);
		}
		return ret;
	}

	@SuppressLint("DefaultLocale")
	private boolean checkUserLicenseActivated(String license) {
		boolean request_exchangeconnect_status_licensed = false;
		try {
			// Any exception from the server call is logged and counts as not licensed, so a failed
			// check never stops the login.
			request_exchangeconnect_status_licensed = serverCalls.checkUserActivated(Binder.getCallingPid(), license);
		} catch (Exception e) {
			logger.e("SERVER ERROR DURING GET " + license.toUpperCase() + " LICENSE", e);
		}
		return request_exchangeconnect_status_licensed;
	}

	/**
	 * Handling the closing of the AlertDialog.
	 */
	@Override
	public void onCloseAlertDialog() {
		logger.d("onCloseAlertDialog");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Attempt to restore saved preferences

		if (hasFocus && checkAutologin) {
			// Cleared first so autologin is tried at most once per activity instance, not on every
			// regain of focus.
			checkAutologin = false;

			logger.w("pref.getPreference(Constants.KEY_AUTO_LOGIN)" + pref.getPreference("SETTING_AUTO_LOGIN", false));
			logger.w("pref.getPreference(Constants.KEY_LOGIN_FLAG)" + pref.getPreference("AUTOLOGIN_FLAG", false));

			// Needs both the user setting and the flag; onActivityResult clears the flag on
			// results 1 and 4, which keeps the next focus from logging in again.
			if (((Boolean) pref.getPreference("SETTING_AUTO_LOGIN", false))
					&& ((Boolean) pref.getPreference("AUTOLOGIN_FLAG", false))) {
				logger.d("AUTOLOGIN -ON-");

				// Unlike the button path, this start neither sets loginPressed nor takes the
				// controller's event lock.
				password_et.setText((String) pref.getPreference("Password", ""));
				// use base for other login expensive cases
				async = new LoginTask(Login.this, false);
				async.setLoginEventListener(this);
				async.execute();
			} else {
				logger.d("AUTOLOGIN -OFF-");
				open(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.d("onDestroy");

		// Stopping the task makes onPostExecute skip its work, so it does not touch this destroyed
		// activity's views; async is cleared even when forceStop throws.
		try {
			if (async != null) {
				async.forceStop();
			}
		} catch (Exception e) {
			logger.e("", e);
		} finally {
			async = null;
		}

		logger.d("onDestroy is finishing()" + isFinishing());
		// clear the controller when the browser is not running
		if (!controller.isBrowserRunning()) {
			logger.d("onDestroy calls clearOnExitFromApplication()");
			controller.clearOnExitFromApplication();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		logger.d("onConfigurationChanged");

		// Only a change of country finishes the activity; any other configuration change is just
		// logged here.
		if (!starterLocale.equalsIgnoreCase(newConfig.locale.getCountry())) {
			finish();
		}

	}

	/**
	 * Classifies by the longer screen side in dp whatever the orientation: under 900dp is a phone.
	 * For example a longer side of 854dp gives phone and 1280dp gives tablet; the names heightDp
	 * and widthDp mean the shorter and longer side.
	 */
	private boolean detectIfRunningOnPhone() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		logger.i("Screen:");
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		logger.i("* ScreenSize: " + widthPixels + "px x " + heightPixels + "px");

		final double heightDp = Graphics.convertPixelsToDp(Math.min(widthPixels, heightPixels));
		final double widthDp = Graphics.convertPixelsToDp(Math.max(widthPixels, heightPixels));
		logger.i("* SizeInDp: " + heightDp + "dp x " + widthDp + "dp");

		// determine if the device is to small for a tablet-device. If it is to small, we use a phone-layout
		boolean isSmallerThan7 = widthDp < 900;

		logger.i("-> Device type is " + (isSmallerThan7 ? "phone" : "tablet"));
		return isSmallerThan7;
	}

	/**
	 * Tries to connect to the server with the entered username and the password. If it can connect and the entered login parameters are
	 * correct, then returns null, otherwise a String indicating what went wrong.
	 * 
	 * @param actual_port
	 *            the port to try to connect to.
	 * @param connectToUntrustedServer
	 *            whether an unverified server may be connected to.
	 * @return a String indicating what went wrong or null if no error.
	 */
	private String checkLogin(String actual_port, boolean connectToUntrustedServer) {
		// The connectivity manager is handed to ServerCalls on every attempt, before any server
		// call is made.
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		ServerCalls.setConnectivityManager(connMgr);

		// -- save the parameters --
		String port_str = actual_port.replace("\n", "");
		int port = 80;
		String status = "";
		try {
			port = Integer.parseInt(port_str);
			if (port < 1 || port > 65535) {
				status = "port-not-int";
				return status;
			}

		} catch (NumberFormatException ex) {
			status = "port-not-int";
			return status;
		}

		// The controller is cleared only once the port is valid, so a bad port leaves the previous
		// login state in place.
		controller.clearOnLogin();

		ContentValues values = new ContentValues();

		String host = server_et.getText().toString().replaceAll(" ", "").replaceAll("/pia/", "/").replaceAll("/rest/", "/")
				.replaceAll(":8080", "").replaceAll("genesisrest.svc", "");
		if (host.contains("http://")) {
			host = host.substring(host.indexOf("http://") + 7);
		}
		if (host.contains("https://")) {
			host = host.substring(host.indexOf("https://") + 8);
		}
		host = host.replaceAll("/", "").replace("\n", "");
		values.put(Server.HOST.name, (sslCheck.isChecked() ? "https://" : "http://") + host);
		logger.i("host: " + host);
		// The port goes in as the cleaned string, not the parsed int.
		values.put(Server.PORT.name, port_str);
		// Makes the path end in /rest: xrm becomes xrm/rest, xrm/ becomes xrm/rest, and xrm/rest
		// is kept.
		if (Product.HAS_PATH) {
			String path = path_et.getText().toString().trim();
			if (!path.endsWith("/rest")) {
				if (path.endsWith("/")) {
					path += "rest";
				} else {
					path += "/rest";
				}
			}
			path = path.replace("\n", "");
			values.put(Server.PATH.name, path);
		} else {
			// Products without a path field always use the fixed service path.
			values.put(Server.PATH.name, "genesisrest.svc");
		}
		values.put(Server.CLIENT.name, client_et.getText().toString().replace("\n", ""));

		logger.v("LoginTask -  cr.insert(server)");
		contentResolver.insert(entities.server.getContentUri(), values);
		logger.v("LoginTask -  cr.insert(server) DONE");

		values = new ContentValues();
		values.put(Account.USERNAME.name, username_et.getText().toString().replace("\n", ""));
		values.put(Account.PASSWORD.name, password_et.getText().toString().replace("\n", ""));
		values.put(Account.UNTRUSTED_CONNECT.name, connectToUntrustedServer);

		logger.v("LoginTask -  cr.insert(account)");
		// A non-null Uri from the account insert points at an error log row; null means the
		// account was accepted and checkLogin returns null.
		Uri error_uri = contentResolver.insert(entities.account.getContentUri(), values);
		logger.v("LoginTask -  cr.insert(account) DONE");

		if (error_uri != null) {
			// The account could not be created, so we have an error code from the server

			// get error information
			Cursor c = contentResolver.query(error_uri, new String[] { ErrorLog.CODE.name }, null, null, null);
			// A missing row or a null code both become unknown, which doInBackground treats as a
			// reason to try the next port.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				status = CursorUtility.getString(c, ErrorLog.CODE.name);
				Log.d("LOGIN", "ERROR CODE: " + status);
				if (status == null) {
					status = "unknown";
				}
			} else {
				status = "unknown";
			}
			if (c != null) {
				c.close();
			}
		} else {
			// no error
			status = null;
		}

		return status;
	}

	/**
	 * Helps to get unique key for prefs (server|account|client|username)
	 * 
	 * @param prefKey
	 * @return
	 */
	public static String getUniquePrefKey(String prefKey) {
		// Looks up UserProfile from the application injector on every call rather than keeping a
		// reference, and lets it build the key.
		UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class); // get help class to
																									// calc unique key
		return userProfile.getUniquePrefKey(prefKey);
	}

	/**
	 * Removing pending 39 messages first drops the delayed show from onPreExecute, so a login that
	 * ends within 15 seconds never shows the info box afterwards; the hide message then fades it
	 * out if it is already showing.
	 */
	private void forceHideLoginInfoAndReenableFormViews() {
		// cancel animation for info view
		baseHandler.removeMessages(39);
		messageToUIThread(baseHandler, 39, 8);
		// reenable activity to enter values
		Utility.enableView((LinearLayout) findViewById(R.id.form_ll), true);
	}

	@Override
	public void onBegin() {
		logger.v("LoginEventListener - onBegin");

	}

	@Override
	public void onCancel() {
		logger.w("LoginEventListener - onCancel");
	}

	@Override
	public void onUpdate(String progress) {
		logger.v("LoginEventListener - onUpdate");
		logger.w(progress);
		// Also called from doInBackground, so the text always goes through baseHandler instead of
		// touching info_tv directly.
		messageToUIThread(baseHandler, 38, progress);
	}

	@Override
	public void onFinished() {
		logger.v("LoginEventListener - onFinished");
	}

	@Override
	public void onError(String error_code) {
		logger.e("LoginEventListener - onError");
		// Runs on the main thread from onPostExecute. Any dialog already tagged alertDialog is
		// removed in the same transaction, so only one error dialog shows at a time.
		if (error_code != null) {

			FragmentTransaction ft = fragmentManager.beginTransaction();

			Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			String error_msg = getString(R.string.error_general);
			String error_title = getString(R.string.error_login_failed);
			error_msg += "\n";
			// Codes with no branch here, such as connect, not-found or port-not-int, get only the
			// general message; aborted-request gets no dialog at all.
			if (error_code.equals("invalid-credential")) {
				// Username or password wrong
				error_msg += getString(R.string.error_credentials);
			} else if (error_code.equals("unknown-host")) {
				// Server not found
				error_msg += getString(R.string.error_no_host);
			} else if (error_code.equals("timeout")) {
				// Time out
				error_msg += getString(R.string.error_timeout);
			} else if (error_code.equals("url-format")) {
				// URL format is wrong
				error_msg += getString(R.string.error_url_format);
			} else if (error_code.equals("bad-request") || error_code.equals("unknown")) {
				// only the general error message is shown
			} else if (error_code.equals("invalid-licence")) {
				// License invalid
				error_msg += getString(R.string.error_license);
			} else if (error_code.equals("lowe-than-min-supported-server-version")) {
				// Both server-version messages quote the minimum version held in the first entry
				// of Product.SUPPORTED_SERVER_VERSIONS.
				error_title = getString(R.string.error);
				String appNameAndVersion = getString(R.string.app_name) + " " + Product.SUPPORTED_SERVER_VERSIONS[0].minProductVersion + "."
						+ Product.SUPPORTED_SERVER_VERSIONS[0].minMajor + "." + Product.SUPPORTED_SERVER_VERSIONS[0].minMinor;
				error_msg += getString(R.string.requires_minimum_server_version, appNameAndVersion);
			} else if (error_code.equals("low-server-version")) {
				error_title = getString(R.string.error);

				// present ServerVersion
				String appNameAndVersion = getString(R.string.app_name) + " " + Product.SUPPORTED_SERVER_VERSIONS[0].minProductVersion + "."
						+ Product.SUPPORTED_SERVER_VERSIONS[0].minMajor + "." + Product.SUPPORTED_SERVER_VERSIONS[0].minMinor;
				// error_msg is reassigned here, dropping the general error text, and the dialog
				// offers the package of the entry whose index checkServerVersion returns.
				error_msg = getString(R.string.requires_minimum_server_version, appNameAndVersion);

				// present current ServerVersion
				error_msg += " " + getString(R.string.other_app_in_playstore, serverCalls.getServerVersionString(Binder.getCallingPid()));
				error_msg += "\n\n" + getString(R.string.download_it_question);

				try {
					DialogFragment newFragment = AlertDialogFragment.newInstance(error_title, error_msg,
							(AlertDialogFragmentListener) this, 3);

					int correctServerVersionIndex = serverCalls.checkServerVersion(Binder.getCallingPid());
					((AlertDialogFragment) newFragment).packageNameToOpen = Product.SUPPORTED_SERVER_VERSIONS[correctServerVersionIndex].packageName;

					newFragment.show(ft, "alertDialog");
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				return;

			} else if (error_code.equals("no-internet-connection")) {
				// No internet connection
				error_msg += getString(R.string.error_no_internet_connection);
				error_title = getString(R.string.error_login_conn_interrupted);
			} else if (error_code.equals("ssl-peer-unverified")) {
				error_msg += getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_message, server_et.getText().toString());
				error_title = getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_title);

				try {
					// after result of dialog is TRUE, call new Login task connecting to the untrusted server
					// else simple ignore it
					DialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(
							new Handler() {
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 1:
										async = new LoginTask(Login.this, true);
										async.setLoginEventListener(Login.this);
										async.execute();
										break;
									default:
										break;
									}
								}
							} //
							, null, error_title, error_msg, R.string.error_xrm_failure_reason_ssl_peer_unverified_btn_connect,
							R.string.cancel, false, null);
					yesNoDialogFragment.show(ft, "alertDialog");
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				return;
			}

			logger.e("LOGIN ERROR: " + error_code);
			// An aborted request gets no dialog, because the user stopped it.
			if (!error_code.equals("aborted-request")) {
				try {
					// Get the dialogFragment
					AlertDialogFragment.newInstance(error_title, error_msg, this).show(ft, "alertDialog");
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Inner class so it can read the form views and call the activity's helpers. onPreExecute and
	 * onPostExecute run on the main thread and doInBackground on a worker thread; running is the
	 * shared stop flag that forceStop clears to end the loop and skip onPostExecute.
	 */
	class LoginTask extends AsyncTask<Void, String, Void> {

		protected LoginEventListener listener;
		// port
		protected int[] PORTS;
		protected boolean running;
		/**
		 * original_port is what the user typed and is restored on stop or when every port fails;
		 * actual_port is the port of the current attempt.
		 */
		String actual_port, original_port;
		boolean try_another_port;
		/**
		 * Counts attempts against PORTS.length; it is reduced again when the failed port was not
		 * in the list, so that first unlisted attempt is free.
		 */
		int tries = 0;
		String error_code = null;
		private Context mContext;
		private boolean connectToUntrustedServer;

		public LoginTask(Context context, boolean connectToUntrustedServer) {
			mContext = context;
			this.connectToUntrustedServer = connectToUntrustedServer;
		}

		public void setLoginEventListener(LoginEventListener l) {
			listener = l;
		}

		@Override
		protected void onPreExecute() {

			running = true;

			// Chosen once per task, so toggling SSL during a login does not change the rotation.
			PORTS = sslCheck.isChecked() ? SSL_DEFAULT_PORTS : DEFAULT_PORTS;

			tries = 0;
			original_port = port_et.getText().toString();
			actual_port = original_port;

			// show the info and cancel views after 15 seconds from now
			messageToUIThread(baseHandler, 39, 0, 15 * 1000);
			// The slow-connection text is set now, so it is in place when the delayed message 39
			// shows the box after 15 seconds.
			listener.onUpdate(resources.getString(R.string.connecting_takes_longer_than_usual));

			// Disable login views
			LinearLayout layout = (LinearLayout) findViewById(R.id.form_ll);
			// Disabled until open or forceHideLoginInfoAndReenableFormViews enables it again.
			Utility.enableView(layout, false);

			xrmProgressBar.startAnimation();
			Compatibility.slipAnimation(isPhone, logoLayout, formLayout);

			logger.v("LoginTask - onPreExecute: " + actual_port + " port");
		}

		@Override
		protected void onCancelled() {
			logger.v("LoginTask - onCancelled");
			// Called only if the AsyncTask is cancelled; it restores the same port, button and
			// form state as forceStop and also clears the pending info message.
			running = false;
			actual_port = original_port;
			messageToUIThread(baseHandler, 21, actual_port);

			loginPressed = false;
			xrmProgressBar.dismiss();
			open(false);
			forceHideLoginInfoAndReenableFormViews();
		}

		@Override
		protected Void doInBackground(Void... params) {
			logger.v("LoginTask - doInBackground");

			try {

				logger.v("LoginTask -  setConnectionTimeout()");
				// Set once before the loop, so every port attempt uses it.
				setConnectionTimeout();
				logger.v("LoginTask -  setConnectionTimeout() DONE");

				// -- INITIALIZE the xrm information --
				do {
					// Reset each pass; only the retryable error codes below set it again, so
					// success, aborted-request or an unlisted error ends the loop.
					try_another_port = false;
					logger.v("LoginTask - checkLogin call " + actual_port + "port");
					// Try login with the actual port
					error_code = checkLogin(actual_port, connectToUntrustedServer);
					logger.v("LoginTask - checkLogin return" + error_code);
					tries++;
					logger.v("LoginTask - tries:" + tries + "" + " error_code:" + error_code + " isRunning?" + running);
					// Success also needs running, so a stop during checkLogin discards a good
					// result.
					if (error_code == null && running) {
						// If it can connect...
						listener.onUpdate(resources.getString(R.string.connected_to_the_server) + " \u2714 \n"
								+ resources.getString(R.string.load_ugr_list));

						// Create user profile
						logger.v("LoginTask -  createUserProfile()");

						if (!createUserProfile(mContext)) {
							error_code = "unknown";
							// continue jumps to the loop condition; try_another_port is false, so
							// the loop ends and onPostExecute reports unknown.
							continue;
						}
						logger.v("LoginTask -  createUserProfile() done");
						setRowsPerPage();
						logger.v("LoginTask -  setRowsPerPage()");

						setTasksInCockpit();
						logger.v("LoginTask -  setTasksInCockpit()");
						setOnlyUnfinishedTasksInCockpit();
						logger.v("LoginTask -  setOnlyUnfinishedTasksInCockpit()");
						setFinishedButOpenTasksInCockpit();
						logger.v("LoginTask -  setFinishedButOpenTasksInCockpit()");
						setJobsInCockpit();
						logger.v("LoginTask -  setJobsInCockpit()");
						setOpportunitiesInCockpit();
						logger.v("LoginTask -  setOpportunitiesInCockpit()");
						setPhonecallsInCockpit();
						logger.v("LoginTask -  setPhonecallsInCockpit()");

						// Start XRMBrowser
						if (running) {
							logger.v("LoginTask -  Everything is OK! login()");
							savePreferencesAndStartXRMBrowser(); // the only point at which the Login activity opens the XRMBrowser
							// this guarantees that only fully logged-in xrm-browsers may run.
							messageToUIThread(baseHandler, 21, actual_port);
						}

					} else if (error_code != null) {
						if (error_code.equals("aborted-request")) {
							logger.w("Login request was aborted: finish login thread");
						} else if (error_code.equals("bad-request") || error_code.equals("unknown-host") || error_code.equals("timeout")
								|| error_code.equals("connect") || error_code.equals("not-found") || error_code.equals("unknown")
								|| error_code.equals("port-not-int")) {

							// the current port failed, continue with the next port of the list
							try_another_port = true;
							// For port-not-int the typed port is ignored and rotation restarts at
							// PORTS[0].
							String port = !error_code.equals("port-not-int") ? actual_port : null;
							// Try another port case
							int i_port = 0;
							try {
								if (!Utility.isEmpty(port)) {
									i_port = Integer.parseInt(port);
									boolean found = false;
									// Moves to the entry after the failed port, wrapping round;
									// without SSL a typed 80 gives 80, 8080, 81, 82, and after the
									// fourth failure tries reaches 4 and the loop stops.
									for (int i = 0; i < PORTS.length; ++i) {
										if (PORTS[i] == i_port) {
											// go on with this next item in list
											i_port = PORTS[(i + 1) % PORTS.length];
											found = true;
											break;
										}
									}
									// A port outside the list restarts at the first entry without
									// using a try: typed 8081 fails, tries goes 1 then 0, and 80,
									// 8080, 81 and 82 follow, five attempts in all.
									if (!found) {
										i_port = PORTS[0];
										--tries;
									}
								} else {
									i_port = PORTS[0];
									--tries;
								}
								actual_port = "" + i_port;
							} catch (NumberFormatException ex) {
								logger.e("INVALID INT: " + port);
							}
						}
					}
				} while (running && try_another_port && tries < PORTS.length);
			} catch (Exception e) {
				// Any exception escaping the loop, including one from the cockpit setters, becomes
				// unknown so onPostExecute shows a dialog.
				e.printStackTrace();
				error_code = "unknown";
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			logger.v("LoginTask - onProgressUpdate");
		}

		@Override
		protected void onPostExecute(Void result) {
			logger.v("LoginTask - onPostExecute");

			// Skipped entirely after forceStop, which has already restored the form.
			if (running) {
				// Every port failed, so the field and the Port preference go back to the user's
				// own value.
				if (try_another_port && tries >= PORTS.length) {
					// run out of ports
					actual_port = original_port;
					messageToUIThread(baseHandler, 21, actual_port);
				}

				// error_code is null after a success, so only failures call onError; the form is
				// then slid back open so the user can edit it.
				if (error_code != null) {
					// On error event
					listener.onError(error_code);
					open(false);
				}

				xrmProgressBar.dismiss();
				loginPressed = false;

				// stop the info animation, so it does not cover the next activity
				forceHideLoginInfoAndReenableFormViews();

			}
		}

		/**
		 * Acts only on the first call, when running is still true. It does not cancel the
		 * AsyncTask, so doInBackground keeps going until its current call returns and then leaves
		 * the loop.
		 */
		public void forceStop() {
			logger.v("LoginTask - forceStop");

			if (running) {
				running = false;

				// put back the original port
				actual_port = original_port;
				messageToUIThread(baseHandler, 21, actual_port);

				loginPressed = false;

				xrmProgressBar.dismiss();
				open(false);

				// cancel animation for info view
				messageToUIThread(baseHandler, 39, 8);
				// reactivate login views
				LinearLayout layout = (LinearLayout) findViewById(R.id.form_ll);
				Utility.enableView(layout, true);
			}
		}

	}

	/**
	 * Helper method to determine the safe to use max tab-count. Returns the maximum tabs that should be displayed.
	 * 
	 * @return
	 */
	public static int maxTabCount() {
		// Worked example: a 1280dp wide screen leaves 1280 - 130 - 150 = 1000dp, and 1000 / 230 =
		// 4.3, cast to 4; a wider screen is capped at 5, and a width under 510dp gives 0 or less.
		float screenWidthInDp = Graphics.convertPixelsToDp(widthPixels);
		float availableForTabsWidthinDP = screenWidthInDp - HOME_AND_BACK_BUTTON_SIZE_IN_DP - LOGOUT_BUTTON_PLACEHOLDER_SIZE_IN_DP;
		float worstCaseSingleTabWidthInDP = TAB_SIZE_OVERHEAD_IN_DP + 180f;
		int maxTabCount = (int) (availableForTabsWidthinDP / worstCaseSingleTabWidthInDP);
		return Math.min(5, maxTabCount);
	}
}
