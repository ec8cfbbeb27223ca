package de.fentaro.gwx4.controller;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.interfaces.ExitDialogFragmentListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Keeps the tabs of the browser, each one a {@link TabController} with its own stack of layers,
 * and the browser-wide navigation: tab switching, adding and removing tabs, home, back and log
 * off. On a tablet it fills the action bar (@id/include_actionbar) with the home and back
 * buttons, the tab bar, the add-tab button and the log off button. A phone has a single tab and
 * navigates through the fragments' own navigation bar.
 * <p>
 * It is created with new in XRMApplication before the injector exists, so nothing is injected
 * here; everything that belongs to the activity arrives through
 * {@link #initBrowserNavigation(XRMBrowser)}.
 */
public class NavigationController implements ExitDialogFragmentListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(NavigationController.class.getSimpleName());

	/** True while navigation (tabs, home, back) is blocked, e.g. while the calendar's date picker is open. */
	public boolean navigationDisabled;

	private XRMBrowser browser;

	private boolean isPhone;

	private ArrayList<TabController> tabControllers = new ArrayList<TabController>();

	private int activeTabPosition;

	private boolean addTabEnabled = true;

	private LinearLayout tabBar;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton addTabButton;
	private Button logoutButton;

	public NavigationController() {
	}

	/**
	 * Called by the browser once its layout is set. Builds the tablet action bar and the first
	 * tab, which shows the dashboard with the cockpit and can't be closed.
	 */
	public void initBrowserNavigation(XRMBrowser browser) {
		logger.d("initBrowserNavigation");
		this.browser = browser;
		isPhone = XRMBrowser.getIsPhoneConstant();
		tabControllers.clear();
		activeTabPosition = 0;
		navigationDisabled = false;

		if (!isPhone) {
			createActionBar();
		}

		TabController tc = createTabController(false);
		tc.initTab(true);
		tc.getTopLayer().setActive(true);
		tabSelected(tc);
		enableNavigation(tc.getCurrentLayerPosition());
	}

	/**
	 * Fills @id/include_actionbar of the tablet layout: home, back, the tab bar, add tab and log
	 * off, from left to right.
	 */
	private void createActionBar() {
		View actionBar = browser.findViewById(R.id.include_actionbar);
		if (!(actionBar instanceof ViewGroup)) {
			logger.e("createActionBar() - no action bar container");
			return;
		}
		Controller controller = XRMApplication.getAppController();

		LinearLayout bar = new LinearLayout(browser);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		((ViewGroup) actionBar).addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Login.maxTabCount reserves 130dp for home and back.
		int buttonWidth = (int) Graphics.convertDpToPixel(65);

		homeButton = new ImageButton(browser);
		homeButton.setImageResource(R.drawable.toolbar_home);
		homeButton.setOnClickListener(new CommandClickListener(new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				TabController tc = getActiveTabController();
				if (!navigationDisabled && tc != null && tc.getCurrentLayerPosition() > 0) {
					XRMApplication.getAppController().hideKeyboard();
					tc.showHome();
				}
			}
		}));
		bar.addView(homeButton, new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		backButton = new ImageButton(browser);
		backButton.setImageResource(android.R.drawable.ic_menu_revert);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		bar.addView(backButton, new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		tabBar = new LinearLayout(browser);
		tabBar.setOrientation(LinearLayout.HORIZONTAL);
		bar.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		addTabButton = new ImageButton(browser);
		addTabButton.setImageResource(R.drawable.toolbar_add);
		addTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTab();
			}
		});
		bar.addView(addTabButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Pushes the log off button to the right end.
		bar.addView(new View(browser), new LinearLayout.LayoutParams(0, 0, 1f));

		logoutButton = new Button(browser);
		logoutButton.setText(R.string.logout);
		logoutButton.setOnClickListener(new CommandClickListener(new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				showLogOff();
			}
		}));
		bar.addView(logoutButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates a tab at the end of the list. Its members are injected by the activity's injector,
	 * because the tab controller reads the IS_PHONE extra of the browser's intent.
	 */
	private TabController createTabController(boolean removeButton) {
		TabController tc = new TabController();
		RoboGuice.getInjector(browser).injectMembers(tc);
		tc.init(tabControllers.size(), removeButton);
		tabControllers.add(tc);
		if (tabBar != null) {
			tabBar.addView(tc.getTabView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		return tc;
	}

	/**
	 * Opens a new tab (with a close button) and switches to it, as long as the limit of
	 * {@link Login#maxTabCount()} is not reached.
	 */
	private void addTab() {
		if (navigationDisabled || !addTabEnabled || tabControllers.size() >= Login.maxTabCount()) {
			return;
		}
		TabController tc = createTabController(true);
		updateAddTabButton();
		tc.onTabSelected();
	}

	public FragmentActivity getFragmentActivity() {
		return browser;
	}

	/**
	 * @return the tab that is shown, or null before the browser navigation is initialized
	 */
	public TabController getActiveTabController() {
		return activeTabPosition < tabControllers.size() ? tabControllers.get(activeTabPosition) : null;
	}

	public int getActiveTabPosition() {
		return activeTabPosition;
	}

	/**
	 * Marks the tab view of the given tab as selected and all others as not selected. The shown
	 * layers are not changed, see {@link #changeTabTo(int, boolean)}.
	 */
	public void tabSelected(TabController tabController) {
		for (TabController tc : tabControllers) {
			tc.getTabView().setSelected(tc == tabController);
		}
	}

	/**
	 * Shows the tab at the given position. A tab that was not initialized yet gets its dashboard
	 * layer, created from the top layer of the tab shown so far.
	 *
	 * @param initialized whether the target tab was already initialized
	 */
	public void changeTabTo(int position, boolean initialized) {
		Controller controller = XRMApplication.getAppController();
		if (!navigationDisabled && controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try {
				switchTab(position, initialized);
			} finally {
				controller.freeEventLock();
			}
		} else {
			// the switch is refused, so the selection goes back to the tab that is shown
			tabSelected(getActiveTabController());
		}
	}

	private void switchTab(int position, boolean initialized) {
		logger.d("switchTab " + activeTabPosition + " -> " + position);
		TabController oldTab = getActiveTabController();
		TabController newTab = tabControllers.get(position);
		Layer oldLayer = oldTab.getTopLayer();

		oldLayer.setActive(false);
		activeTabPosition = position;
		tabSelected(newTab);

		if (initialized) {
			oldLayer.onSaveFragments();
			newTab.getTopLayer().reopen(oldLayer, false);
		} else {
			newTab.initTab(false, oldLayer);
			newTab.getTopLayer().setActive(true);
		}
		// the panels of the hidden tab are rebuilt when the tab is shown again
		oldLayer.close();

		enableNavigation(newTab.getCurrentLayerPosition());
	}

	/**
	 * Closes the tab at the given position (its close button was pressed). The caller holds the
	 * event lock; it is freed here. An IndexOutOfBoundsException is thrown before anything is
	 * changed, and the caller frees the lock then.
	 */
	public void removeTabController(int position) {
		TabController tc = tabControllers.get(position);
		try {
			if (position == activeTabPosition) {
				int neighbour = position > 0 ? position - 1 : position + 1;
				switchTab(neighbour, tabControllers.get(neighbour).initialized);
			}

			tc.cleanUpTab();
			tabControllers.remove(position);
			if (tabBar != null) {
				tabBar.removeView(tc.getTabView());
			}
			for (int i = position; i < tabControllers.size(); i++) {
				tabControllers.get(i).decreasePosition();
			}
			if (activeTabPosition > position) {
				activeTabPosition--;
			}

			tabSelected(getActiveTabController());
			enableNavigation(getActiveTabController().getCurrentLayerPosition());
		} finally {
			XRMApplication.getAppController().freeEventLock();
		}
	}

	/**
	 * Goes back one step in the shown tab: closes the open drawer (phone) or the top layer.
	 *
	 * @return false if there is nothing to go back to (the home layer is shown)
	 */
	public boolean back() {
		if (navigationDisabled) {
			return true;
		}
		TabController tc = getActiveTabController();
		if (tc == null) {
			return false;
		}
		if (isPhone && tc.getTopLayer().isDrawerOpened()) {
			tc.requestDrawerClose();
			return true;
		}
		if (!tc.isUnderlayingLayer()) {
			return false;
		}

		Controller controller = XRMApplication.getAppController();
		if (controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try {
				controller.hideKeyboard();
				tc.showPreviousLayer();
			} finally {
				controller.freeEventLock();
			}
		}
		return true;
	}

	/**
	 * Asks whether the user wants to log off; {@link #onCloseExitDialog()} logs off on yes.
	 */
	public void showLogOff() {
		FragmentManager fragmentManager = browser.getSupportFragmentManager();
		try {
			AlertDialogFragment.newInstance(browser.getString(R.string.logout), browser.getString(R.string.are_you_sure),
					this, AlertDialogFragment.TYPE_LEFT_RIGHT_BUTTONS).show(fragmentManager.beginTransaction(), "alertDialog");
		} catch (IllegalStateException e) {
			logger.e("showLogOff()", e);
		}
	}

	/**
	 * Yes was pressed in the log off question.
	 */
	@Override
	public void onCloseExitDialog() {
		if (browser != null) {
			browser.logout();
		}
	}

	@Override
	public void onCloseAlertDialog() {
	}

	/**
	 * Enables the navigation; home and back only when a layer lies above the home layer.
	 */
	public void enableNavigation(int layerPosition) {
		navigationDisabled = false;
		setNavigationViewsEnabled(true, layerPosition > 0);
	}

	public void disableNavigation() {
		navigationDisabled = true;
		setNavigationViewsEnabled(false, false);
	}

	public void enableAddTab(boolean enable) {
		addTabEnabled = enable;
		updateAddTabButton();
	}

	private void setNavigationViewsEnabled(boolean tabsEnabled, boolean homeAndBackEnabled) {
		if (isPhone || tabBar == null) {
			return;
		}
		for (TabController tc : tabControllers) {
			tc.getTabView().setEnabled(tabsEnabled);
		}
		homeButton.setEnabled(homeAndBackEnabled);
		backButton.setEnabled(homeAndBackEnabled);
		logoutButton.setEnabled(tabsEnabled);
		updateAddTabButton();
	}

	private void updateAddTabButton() {
		if (addTabButton != null) {
			addTabButton.setEnabled(addTabEnabled && !navigationDisabled);
			addTabButton.setVisibility(tabControllers.size() < Login.maxTabCount() ? View.VISIBLE : View.GONE);
		}
	}

	public void refreshCockpit() {
		for (TabController tc : tabControllers) {
			tc.refreshCockpit();
		}
	}

	public void reloadSchema() {
		for (TabController tc : tabControllers) {
			tc.reloadSchema();
		}
	}
}
