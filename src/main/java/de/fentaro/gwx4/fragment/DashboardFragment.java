/*
 * Shows the product's applications in a grid and starts the chosen one in the parent tab through
 * its app runner command. Arguments carry a first-start flag plus ids to highlight and to open; on
 * first start onCreateView posts a message to the handler, which opens that app after the view is
 * built. Between onCreate and onDestroy the fragment listens for license checks from an XRMBrowser
 * host and rebuilds the grid adapter on each delivery. The right navigation button logs out by
 * finishing the activity with RESULT_FIRST_USER.
 */
package de.fentaro.gwx4.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.DashboardAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.notifier.Notifiable;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

import roboguice.inject.InjectView;

/**
 * Dashboard showing the applications of the product
 */
public class DashboardFragment extends FragmentBase {

	private static FileLogger.Logger logger = FileLogger.getLogger(DashboardFragment.class.getSimpleName());

	private static final String ENTRY_FIRST_START = "firstStart";
	private static final String ENTRY_APPID_HIGHLIGHT = "appIdForHighlight";
	private static final String ENTRY_APPID_OPEN = "appIdForOpen";
	private static final String ONSAVE_FIRSTSTART = "firstStart";
	private static final String ONSAVE_APPID_FORHIGHTLIGHT = "appIdForHighlight";

	@InjectView(R.id.dashboard_gridview)
	protected GridView gridview;

	private DashboardAdapter mAdapter;

	@Inject
	private Product product;

	/**
	 * Deliveries are ignored while no activity, content resolver or grid exists, e.g. between
	 * onDestroyView and the next view. It highlights appIdForHighlight even on a phone, where
	 * onCreateView passes -1 instead.
	 */
	private Notifiable licenseSubscriber = new Notifiable() {

		@Override
		public void deliver() {
			if (getActivity() != null && contentResolver != null && gridview != null) {
				mAdapter = new DashboardAdapter(getActivity(), product, appIdForHighlight);
				gridview.setAdapter(mAdapter);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the code set in onCreateView is handled here, and others go to the default
			// Handler. The launch is skipped if no parent tab controller exists yet.
			if (msg.what == 33) {
				TabController tabController = getParentTabController();
				if (tabController != null) {
					final int appId = msg.arg1;
					Application app = product.findItemForId(appId);
					app.startAppRunnerCommand(tabController, context);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	};

	private boolean firstStart = false;
	private int appIdForHighlight = Product.getDefaultAppId();
	private int appIdForOpen = Product.getDefaultAppId();


	public static DashboardFragment newInstance(boolean firstStart, int appIdForHighlight, int appIdForOpen) {
		DashboardFragment newFragment = new DashboardFragment();
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_FIRST_START, firstStart);
		args.putInt(ENTRY_APPID_HIGHLIGHT, appIdForHighlight);
		args.putInt(ENTRY_APPID_OPEN, appIdForOpen);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate");
        // restore variables
        Bundle bundle = getOnCreateBundle(savedInstanceState);
        // Missing entries fall back to false and to Product.getDefaultAppId() for both ids.
        firstStart = bundle.getBoolean(ENTRY_FIRST_START, false);
        appIdForHighlight = bundle.getInt(ENTRY_APPID_HIGHLIGHT, Product.getDefaultAppId());
        appIdForOpen = bundle.getInt(ENTRY_APPID_OPEN, Product.getDefaultAppId());
		// Subscription needs an XRMBrowser host, so other activities deliver no license updates.
		XRMBrowser browser = getXrmBrowser();
		if (browser != null) {
			browser.subscribeToLicenseChecking(licenseSubscriber);
		}

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ONSAVE_FIRSTSTART and ONSAVE_APPID_FORHIGHTLIGHT hold the same strings as the ENTRY
        // keys, so these values come back under the keys onCreate reads.
        outState.putBoolean(ONSAVE_FIRSTSTART, firstStart);
        outState.putInt(ONSAVE_APPID_FORHIGHTLIGHT, appIdForHighlight);
        outState.putInt(ENTRY_APPID_OPEN, appIdForOpen);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		logger.d("onCreateView");


		final View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
		final View header = v.findViewById(R.id.dashboard_header);
		if (isPhone) {
            // hide header
            header.setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}

		// On a phone -1 is passed instead of the highlight id.
		mAdapter = new DashboardAdapter(getActivity(), product, isPhone? -1 : appIdForHighlight);

        TextView name = (TextView) v.findViewById(R.id.textFragmentName);
        name.setText(R.string.dashboard);

        // launch the requested app on first start
        if (firstStart) {
            firstStart = false;
            Message message = Message.obtain();
            message.setTarget(handler);
            message.what = 33;
            message.arg1 = appIdForOpen;
            message.sendToTarget();
        }

		ViewGroup content = (ViewGroup) view.findViewById(R.id.fragmentContent);
		content.addView(v);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!isPhone) {
			int minCellWidth_dp = 100;
			// On tablets each column is 100 dp wide, converted to pixels by the screen density;
			// e.g. density 2.0 gives 200 px.
			int colWidth = (int) (minCellWidth_dp * resources.getDisplayMetrics().density);
			gridview.setColumnWidth(colWidth);
		}
		gridview.setAdapter(mAdapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click is dropped when the event lock is not granted, and every path that got
				// the lock frees it, including the early return when no tab controller exists. The
				// item id is taken as the app id; tapping the already selected app records it for
				// highlight but does not start it again.
				if (controller.getEventLock(2)) {
					final int appId = (int) id;
					appIdForHighlight = appId;
					if (notAlreadySelected(appId)) {
						TabController tabController = getParentTabController();
						if (tabController == null) {
							controller.freeEventLock();
							return;
						}
						Application app = (Application) parent.getItemAtPosition(position);
						app.startAppRunnerCommand(tabController, context);
						// Only tablets move the grid highlight, and app id 2 never takes it.
						if (!isPhone && appId != 2) {
							mAdapter.setSelectedAppId(appId);
						}
					}
					controller.freeEventLock();
				}
			}
		});
	}


	private boolean notAlreadySelected(final int selectedAppId) {
		// Compares with the adapter's selection, not with appIdForHighlight, which the click
		// handler has already overwritten.
		return mAdapter.getSelectedAppId() != selectedAppId;
	}

	private Command createLogoutCommand() {
		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				logger.d("LOGOUT PRESSED");
				// The browser is marked stopping before the activity finishes; RESULT_FIRST_USER
				// tells the caller that the user logged out.
				controller.setBrowserStopping();
				final Activity activity = controller.getCurrentActivity();
				activity.setResult(Activity.RESULT_FIRST_USER); // signal logout
				activity.finish();
			}
		};
	}

	@Override
	public Command createNavigationBarRightCommand() {
		return createLogoutCommand();
	}

	@Override
	public String getLeftButtonName() {
		return null;
	}

	@Override
	public String getRightButtonName() {
		return getString(R.string.logout);
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, final LinkItem linkTo) {
		throw new Defect();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - "+ getFragmentTag());
		// Cleared so licenseSubscriber stops touching the old grid.
		gridview = null;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    	// Pairs with the subscription in onCreate so the destroyed fragment is no longer notified.
    	XRMBrowser browser = getXrmBrowser();
    	if (browser != null) {
    		browser.unsubscribeToLicenseChecking(licenseSubscriber);
    	}
    }

    @Override
    public void onSaveForRebuild(Bundle saveDataForRebuild) {
        super.onSaveForRebuild(saveDataForRebuild);
        if (mAdapter != null) {
            // The adapter's selected id is saved, which can differ from appIdForHighlight after a
            // click that leaves the highlight alone, e.g. id 2 on a tablet.
            saveDataForRebuild.putInt(ONSAVE_APPID_FORHIGHTLIGHT, mAdapter.getSelectedAppId());
        }
        saveDataForRebuild.putBoolean(ONSAVE_FIRSTSTART, firstStart);
    }

    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        super.onRestoreAtRebuild(saveDataForRebuild);
        // Values go into the arguments bundle because the rebuilt fragment's onCreate reads them
        // from there; this relies on arguments existing, as newInstance sets them.
        if (saveDataForRebuild.containsKey(ONSAVE_APPID_FORHIGHTLIGHT)) {
            appIdForHighlight = saveDataForRebuild.getInt(ONSAVE_APPID_FORHIGHTLIGHT);
            Bundle args = getArguments();
            args.putInt(ENTRY_APPID_HIGHLIGHT, appIdForHighlight);
            setArguments(args);
        }
        if (saveDataForRebuild.containsKey(ONSAVE_FIRSTSTART)) {
            firstStart = saveDataForRebuild.getBoolean(ONSAVE_FIRSTSTART);
            Bundle args = getArguments();
            args.putBoolean(ENTRY_FIRST_START, firstStart);
            setArguments(args);
        }
    }
    private XRMBrowser getXrmBrowser() {
    	Activity activity = getActivity();
    	// Returns null when there is no activity or it is not an XRMBrowser.
    	activity = (activity != null && activity instanceof XRMBrowser) ? (XRMBrowser)activity : null;
		return (XRMBrowser)activity;
    }

}
