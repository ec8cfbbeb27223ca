/*
 * Builds the settings screen: onActivityCreated reads the stored preferences and binds checkboxes,
 * buttons and read-only server and app info to them. Most keys are wrapped by
 * Login.getUniquePrefKey. When a dashboard checkbox changes, the fragment saves the new value,
 * reads it back, sends it to ServerProvider through a ContentResolver insert, and refreshes the
 * cockpit. The start-app list dialog reports back through onCloseListDialog, and dialogs are told
 * apart by their title. The clear-cache confirmation and the show/hide switching of the two task
 * sub-checkboxes both go through the shared handler. pref must be set before any init step runs,
 * because each init step reads it.
 */
package de.fentaro.gwx4.fragment;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.cache.MemoryCache;
import de.fentaro.gwx4.cache.ThumbnailMemoryCache;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.YesNoDialogFragment;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.util.CampusSemesterHelper;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends FragmentBase implements ListDialogFragmentListener {

	/**
	 * A single static logger, shared by every instance of this fragment.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(SettingsFragment.class.getSimpleName());
	/**
	 * Values 1 to 3 serve two purposes: RELOAD_SCHEMAS is the message code the handler switches on
	 * first, and all three are compared against message.obj, which acts as the request code inside
	 * that case.
	 */
	private static final int RELOAD_SCHEMAS = 1;
	private static final int RELOAD_UGR = 2;
	private static final int CLEAR_CACHE = 3;

	/**
	 * Message codes that the tasks checkbox posts to the handler to show or hide the two dependent
	 * task checkboxes.
	 */
	private static final int ACTIVATE_ONLY_UNFINISHED_CB = 6;
	private static final int DEACTIVATE_ONLY_UNFINISHED_CB = 7;
	/**
	 * Kept as fields so the handler can change their visibility after init.
	 */
	private CheckBox only_unfinished;
	private CheckBox finished_but_open;
	private Button semesterButton;
	private List<Application> apps;
	private Button startupApplicationButton;

	/**
	 * Sorts applications by name with String.compareTo, so the order is case-sensitive, and a null
	 * name on the first argument throws NullPointerException.
	 */
	public static Comparator<Application> SortByAppName = new Comparator<Application>() {
		public int compare(Application a1, Application a2) {
			String appName1 = a1.getName();
			String appName2 = a2.getName();
			return appName1.compareTo(appName2);
		}
	};

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	/**
	 * Sets both "don't ask again" flags back to false so their confirmations appear again. Each
	 * edit is committed on its own and written synchronously. It is called when the user confirms
	 * clearing the cache.
	 */
	protected void resetWarnings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		prefs.edit().putBoolean(Login.getUniquePrefKey("SETTING_LEAVE_APP_DONT_ASK"), false).commit();
		prefs.edit().putBoolean(Login.getUniquePrefKey("SETTING_DELETE_APP_DONT_ASK"), false).commit();
	}

	@Inject
	private Product product;
	private Preferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pref is taken from controller here and taken again in onActivityCreated before the init
		// steps read it.
		pref = controller.getPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class supplies the outer frame. The settings layout is inflated without
		// attaching it, then added to that frame's fragmentContent container, and the frame is
		// what gets returned.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView");
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	/**
	 * Per-user keys are computed when the instance is constructed. Auto login and start app are
	 * also written under their bare names elsewhere.
	 */
	private final String PREFERENCE_KEY_AUTO_LOGIN = Login.getUniquePrefKey("SETTING_AUTO_LOGIN");
	private final String PREFERENCE_KEY_DISPLAY_TASKS = Login.getUniquePrefKey("SETTING_DISPLAY_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS = Login.getUniquePrefKey("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS = Login.getUniquePrefKey("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_JOBS = Login.getUniquePrefKey("SETTING_DISPLAY_JOBS");
	private final String PREFERENCE_KEY_DISPLAY_OPPORTUNITIES = Login.getUniquePrefKey("SETTING_DISPLAY_OPPORTUNITIES");
	private final String PREFERENCE_KEY_DISPLAY_PHONE_CALLS = Login.getUniquePrefKey("SETTING_DISPLAY_PHONECALLS");
	private final String PREFERENCE_KEY_SEMESTER_GGUID = Login.getUniquePrefKey("SEMESTER_GGUID");
	private final String PREFERENCE_KEY_START_APP = Login.getUniquePrefKey("SETTING_START_APP");
	private final String PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR = Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR");

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = controller.getPreferences();

		// The phone or tablet header is set up first. Every following step reads pref and finds
		// its widgets through view.
		deviceSpecificInitialization();
		initSemesterSelection();
		initDashboardSettings();
		initAutoLoginSettings();
		initCacheSettings();
		initServerInfo();
		initAppVersion();
		initShowPhonecallsSettings();
		initShowHideOtherSettingsButton();
		initStartAppSettings();
	}

	private void initStartAppSettings() {
		// Names are collected in product order. The button shows the app whose id matches the
		// stored start app, falling back to Product.getDefaultAppId(). If no app matches, the
		// layout's text stays; if several match, the last one wins.
		apps = product.getStartApps();
		startupApplicationButton = (Button) view.findViewById(R.id.setting_startup_application);
		final ArrayList<String> names = new ArrayList<String>();
		for (Application app : apps) {
			names.add(app.getName());
			if (app.getAppId() == (Integer) pref.getPreference(PREFERENCE_KEY_START_APP, Product.getDefaultAppId())) {
				startupApplicationButton.setText(app.getName());
			}
		}
		startupApplicationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not sorted. Its title is what isStartAppSelectDialog later
				// matches, so changing the title string changes how the answer is routed.
				showValueSelectorDialog(names, getString(R.string.setting_startup_application), false);
			}
		});
	}

	private void deviceSpecificInitialization() {
		// On phones the in-layout header is hidden and the phone navigation bar is used. On
		// tablets the header text is set to the settings title.
		if (isPhone) {
			view.findViewById(R.id.settings_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else {
			((TextView) view.findViewById(R.id.textFragmentName)).setText(R.string.settings);
		}
	}

	private void initSemesterSelection() {
			// The semester block is hidden every time, so the semester button stays unreachable
			// from this screen.
			view.findViewById(R.id.semester_selection_block).setVisibility(View.GONE);
	}

	private void initDashboardSettings() {
		initTasksSettings();
		initJobsCheckbox();
		initOpportunitiesCheckbox();
		initPhonecallsCheckbox();
	}

	private void initAutoLoginSettings() {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_auto_login);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_AUTO_LOGIN, false));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is written twice, under the per-user key and under the bare
				// "SETTING_AUTO_LOGIN" name.
				pref.setPreference(PREFERENCE_KEY_AUTO_LOGIN, isChecked);
				pref.setPreference("SETTING_AUTO_LOGIN", isChecked);
			}

		});
	}

	private void initShowPhonecallsSettings() {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_show_phonecalls_in_calendar);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR, false));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR, isChecked);
			}

		});
	}

	private void initCacheSettings() {
			initClearCacheButton();
	}

	private void initServerInfo() {
		initServerName();
		initServerSSL();
		initServerPort();
		initServerVersion();
	}

	private void initShowHideOtherSettingsButton() {
		// A one-time reveal: the first click hides the button and shows the other-settings
		// section. A missing view only prints a stack trace.
		Button button = (Button) view.findViewById(R.id.setting_other_settings_button);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					hideItem(R.id.setting_other_settings_button);
					showItem(R.id.setting_other_settings_section);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private void showItem(int id) {
				getView().findViewById(id).setVisibility(View.VISIBLE);
			}

			private void hideItem(int id) {
				getView().findViewById(id).setVisibility(View.GONE);
			}
		});
	}

	private void initTasksSettings() {
		initTasksCheckbox();
		initOnlyOpenTasksCheckbox();
		initFinishedButOpenTasksCheckbox();
	}

	private void initTasksCheckbox() {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_tasks);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false));
		// Shown only when the product flag at index 5 of HAS_APPLICATION is set.
		checkBox.setVisibility(product.HAS_APPLICATION[5] ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value must be saved before setTasksInCockpit, because that method reads the
				// preference back instead of using isChecked.
				pref.setPreference(PREFERENCE_KEY_DISPLAY_TASKS, isChecked);
				setTasksInCockpit();
				refreshCockpit();

				// For example, checking the box posts ACTIVATE_ONLY_UNFINISHED_CB (6), and the
				// handler then makes both sub-checkboxes visible; unchecking posts 7 and hides
				// them.
				int i = isChecked ? ACTIVATE_ONLY_UNFINISHED_CB : DEACTIVATE_ONLY_UNFINISHED_CB;
				messageToUIThread(handler, i, null);
			}
		});
	}

	/**
	 * Kontrollkästchen nur offene Aufgaben anzeigen
	 */
	private void initOnlyOpenTasksCheckbox() {
		only_unfinished = (CheckBox) view.findViewById(R.id.setting_display_only_unfinished_tasks);

		only_unfinished.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, false));

		// At startup visibility follows the stored tasks flag; after that the handler changes it.
		only_unfinished.setVisibility((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false) ? View.VISIBLE : View.GONE);

		only_unfinished.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, isChecked);
				setOnlyUnfinishedTasksInCockpit();
				refreshCockpit();
			}
		});
	}

	private void initFinishedButOpenTasksCheckbox() {
		finished_but_open = (CheckBox) view.findViewById(R.id.setting_display_finished_but_open_tasks);

		// Like the only-open box, its visibility starts from the stored tasks flag and later
		// follows the tasks checkbox through the handler.
		finished_but_open.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, false));

		finished_but_open.setVisibility((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false) ? View.VISIBLE : View.GONE);

		finished_but_open.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, isChecked);
				setFinishedButOpenTasksInCockpit();
				refreshCockpit();
			}
		});
	}

	private void initJobsCheckbox() {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_jobs);
		// Visibility depends on the HAS_APPLICATION flag at index 7. The opportunities and
		// phone-call boxes below follow the same pattern with indexes 4 and 8.
		checkBox.setVisibility(product.HAS_APPLICATION[7] ? View.VISIBLE : View.GONE);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_JOBS, false));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_DISPLAY_JOBS, isChecked);
				setJobsInCockpit();
				refreshCockpit();
			}

		});
	}

	private void initOpportunitiesCheckbox() {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_opportunities);
		checkBox.setVisibility(product.HAS_APPLICATION[4] ? View.VISIBLE : View.GONE);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, false));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, isChecked);
				setOpportunitiesInCockpit();
				refreshCockpit();
			}

		});
	}

	private void initPhonecallsCheckbox() {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_phonecalls);
		checkBox.setVisibility((product.HAS_APPLICATION[8]) ? View.VISIBLE : View.GONE);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, false));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.setPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, isChecked);
				setPhonecallsInCockpit();
				refreshCockpit();
			}

		});
	}

	private void initClearCacheButton() {
		Button button = (Button) view.findViewById(R.id.setting_clear_cache);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is cleared here. CLEAR_CACHE is handed to the confirmation dialog as its
				// request object, and the clearing runs in the handler once the dialog answers.
				showDialogFragment(CLEAR_CACHE, getString(R.string.setting_clear_cache), getString(R.string.dialog_clear_cache_data), R.string.yes, R.string.cancel);
			}
		});
	}

	private void initServerName() {
		TextView serverName = (TextView) view.findViewById(R.id.setting_server);
		// The server fields read bare keys. A missing server or port shows as empty text, and SSL
		// shows the localized yes or no.
		serverName.setText((String) pref.getPreference("Server", ""));
	}

	private void initServerSSL() {
		TextView ssl = (TextView) view.findViewById(R.id.setting_ssl);
		ssl.setText((Boolean) pref.getPreference("SSL", false) ? getString(R.string.yes) : getString(R.string.no));
	}

	private void initServerPort() {
		TextView port = (TextView) view.findViewById(R.id.setting_port);
		port.setText((String) pref.getPreference("Port", ""));
	}

	private void initServerVersion() {
		TextView version = (TextView) view.findViewById(R.id.setting_version);
		version.setText(getServerVersion());
	}

	private void initAppVersion() {
		TextView versionTv = (TextView) view.findViewById(R.id.setting_app_version);
		try {
			PackageManager pm = context.getPackageManager();
			String pn = context.getPackageName();
			// The displayed text has the form "versionName (vversionCode)", for example "1.2
			// (v34)". If the package is not found, the stack trace is printed and the text is left
			// unchanged.
			String version = pm.getPackageInfo(pn, 0).versionName;
			int build = pm.getPackageInfo(pn, 0).versionCode;
			versionTv.setText(version + " (v" + build + ")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private so SemesterSelectorClickListener can call it. Each value is passed through
	 * Utility.toIdenticalMap, and onStartAppSelect compares the returned code with application
	 * names.
	 */
	final void showValueSelectorDialog(ArrayList<String> values, String title, boolean sortData) {
		ListDialogFragment dialog = ListDialogFragment.newInstance(Utility.toIdenticalMap(values), title, this, false, false, sortData);
		dialog.showDialog(controller, fragmentManager);
	}

	/**
	 * Shows a yes/no dialog whose answer is delivered to the handler
	 */
	private void showDialogFragment(Object obj, String title, String msg, int yesResId, int noResId) {
		// Any fragment already tagged "dialog" is removed in the same transaction, so at most one
		// such dialog is shown. Adding the transaction to the back stack lets Back pop it.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		fragmentTransaction.addToBackStack(null);
		YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(handler, obj, title, msg, yesResId, noResId, false, null);
		fragment.show(fragmentTransaction, "dialog");
	}

	/**
	 * Handles dialog answers and visibility changes of the task checkboxes
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case RELOAD_SCHEMAS:
					// message.obj is unboxed as an Integer, so a message with a null or
					// non-Integer obj would throw here.
					switch ((Integer) message.obj) {
						case RELOAD_SCHEMAS: {
							logger.e("RESET SCHEMAS....");
							// The schema cache is reset before the navigation controller reloads,
							// so the reload cannot reuse old schemas.
							FormSchema.resetSchemas();
							navigationController.reloadSchema();
							break;
						}
						case RELOAD_UGR: {
							new Thread() {
								public void run() {
									logger.e("RESET UGR....");
									throw new RuntimeException("Login.reloadUgrList();");
								}
							}.start();
							break;
						}
						case CLEAR_CACHE: {
							// The warnings are reset on the handler thread. The database and cache
							// clearing runs on a new thread, and nothing waits for it to finish.
							resetWarnings();
							new Thread() {
								public void run() {
									logger.e("CLEAR CACHE....");
									// Only the permanent tables for the current user profile's
									// gguid and host are cleared, followed by the file cache
									// (argument 4), the memory cache and the thumbnail cache.
									databaseHelper.clearPermanentTables(databaseHelper.getWritableDatabase(), controller.getUserProfile().getGGUID(), controller.getUserProfile().getHost());
									FileCache.clear(4);
									MemoryCache.clear();
									ThumbnailMemoryCache.getInstance().clear();
								}
							}.start();
							break;
						}
					}
					break;
				// The field references are dereferenced without a check, so these cases assume the
				// view has not been destroyed.
				case ACTIVATE_ONLY_UNFINISHED_CB: {
					only_unfinished.setVisibility(View.VISIBLE);
					finished_but_open.setVisibility(View.VISIBLE);
					break;
				}
				case DEACTIVATE_ONLY_UNFINISHED_CB: {
					only_unfinished.setVisibility(View.GONE);
					finished_but_open.setVisibility(View.GONE);
					break;
				}
			}
		}
	};

	/**
	 * Each of the six set*InCockpit methods reads its stored flag back (defaulting to false), puts
	 * it into a single-entry ContentValues and passes it to ServerProvider through insert on its
	 * own URI.
	 */
	private void setTasksInCockpit() {
		boolean tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("tasks_in_cockpit", tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_TASKS_IN_COCKPIT_URI, values);
	}

	private void setOnlyUnfinishedTasksInCockpit() {
		boolean only_unfinished_tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("only_unfinished_tasks_in_cockpit", only_unfinished_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI, values);
	}

	private void setFinishedButOpenTasksInCockpit() {
		boolean finished_but_open_tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("finished_but_open_tasks_in_cockpit", finished_but_open_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI, values);
	}

	private void setJobsInCockpit() {
		boolean jobs_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_JOBS, false);
		ContentValues values = new ContentValues();
		values.put("jobs_in_cockpit", jobs_in_cockpit);
		contentResolver.insert(ServerProvider.SET_JOBS_IN_COCKPIT_URI, values);
	}

	private void setOpportunitiesInCockpit() {
		boolean opportunities_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, false);
		ContentValues values = new ContentValues();
		values.put("opportunities_in_cockpit", opportunities_in_cockpit);
		contentResolver.insert(ServerProvider.SET_OPPORTUNITIES_IN_COCKPIT_URI, values);
	}

	private void setPhonecallsInCockpit() {
		boolean phonecalls_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, false);
		ContentValues values = new ContentValues();
		values.put("phonecalls_in_cockpit", phonecalls_in_cockpit);
		contentResolver.insert(ServerProvider.SET_PHONECALLS_IN_COCKPIT_URI, values);
	}

	private void setSelectedSemester() {
		// If no semester has been stored, the gguid text of CampusSemesterHelper's default
		// semester is sent instead.
		String semesterGguid = (String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText);
		ContentValues values = new ContentValues();
		values.put("semester_gguid", semesterGguid);
		contentResolver.insert(ServerProvider.SET_SEMESTER_GGUID_URI, values);
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// Settings offers no way to create entities, so any call throws Defect.
		throw new Defect();
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		// Returns null, so the left navigation-bar button has no long-click action.
		return null;
	}

	@Override
	public void onCloseListDialog(ListDialogFragment dialog, String selectedValueCode, String selectedValueLabel) {
		// The dialog's title is compared with localized resource strings to decide which handler
		// runs. A dialog with any other title is ignored.
		if (isSemesterSelectDialog(dialog)) {
			onSemesterSelect(selectedValueCode);
		} else if (isStartAppSelectDialog(dialog)) {
			onStartAppSelect(selectedValueCode);
		}
	}

	@Override
	public void onCancelListDialog() {
		// nothing to handle
	}

	private boolean isSemesterSelectDialog(ListDialogFragment dialog) {
		return dialog.getDialogTitle().equals(getString(R.string.semester_selection));
	}

	private boolean isStartAppSelectDialog(ListDialogFragment dialog) {
		return dialog.getDialogTitle().equals(getString(R.string.setting_startup_application));
	}

	private void onSemesterSelect(String selectedValue) {
		String selectedSemester = selectedValue;
		String currentSemester = (String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText);
		// Only when the chosen value differs from the stored one does it look up the semester by
		// name, store that semester's gguid, send it to the provider and update the button.
		if (!currentSemester.equals(selectedSemester)) {
			String semesterId = CampusSemesterHelper.getSemesterByName(selectedValue).gguid.idAsText;
			pref.setPreference(PREFERENCE_KEY_SEMESTER_GGUID, semesterId);
			setSelectedSemester();
			setSemesterButtonText();
		}
	}

	private void onStartAppSelect(String selectedValue) {
		int startupAppID = 0;
		String startupAppName = "";
		// A linear search by name that stops at the first match. If nothing matches, the id stays
		// 0 and the name stays empty.
		for (Application app : apps) {
			if (app.getName().equals(selectedValue)) {
				startupAppID = app.getAppId();
				startupAppName = app.getName();
				break;
			}
		}

		int currentStartupAppID = (Integer) pref.getPreference(PREFERENCE_KEY_START_APP, Product.getDefaultAppId());
		// For example, with 3 stored and an app of id 5 picked, 5 is written under both the
		// per-user and bare keys and the button shows the new name. Picking the current app
		// changes nothing.
		if (currentStartupAppID != startupAppID) {
			pref.setPreference(PREFERENCE_KEY_START_APP, startupAppID);
			pref.setPreference("SETTING_START_APP", startupAppID);
			startupApplicationButton.setText(startupAppName);
		}
	}

	private void loadSemesters() {
		// Semesters are refreshed and sorted newest-first off the main thread. onPostExecute runs
		// on the main thread, updates the button and enables it, and only logs if the button is
		// gone.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CampusSemesterHelper.refreshSemesters();
				CampusSemesterHelper.sortSemesters(CampusSemesterHelper.Order.DESC);
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				super.onPostExecute(nothing);

				try {
					setSemesterButtonText();
					semesterButton.setEnabled(true);
				} catch (Exception e) {
					logger.e("", e);
				}
			}
		}.execute();
	}

	private void setSemesterButtonText() {
		// The stored gguid, or the default semester's if none is stored, is wrapped in a Gguid and
		// looked up to get its display name.
		Gguid selectedGguid = new Gguid((String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText));
		semesterButton.setText(CampusSemesterHelper.getSemesterByGguid(selectedGguid).name);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		// Drops references into the destroyed view hierarchy so the fragment does not keep it
		// alive while detached.
		only_unfinished = null;
		semesterButton = null;
		view = null;
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_settings;
	}
}
