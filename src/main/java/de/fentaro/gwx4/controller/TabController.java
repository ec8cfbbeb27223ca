/*
 * Keeps one tab's stack of layers, where index 0 is the dashboard built by initTab and the last
 * entry is the visible top layer, and moves through it for the navigation controller. openLayer
 * appends a layer and closes the one beneath it, showPreviousLayer pops one level, showHome pops
 * down to index 0, and replaceTopLayer swaps the top. Each change re-activates the top layer,
 * refreshes the tab label and tells the navigation controller the new depth. The constructor
 * reserves a tab id from a static set shared by all tabs, and cleanUpTab releases it. init must
 * run before any label update, because it creates the TabView.
 */
package de.fentaro.gwx4.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SlidingDrawer;

import com.google.inject.Inject;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.command.SaveToLayerCommand;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NullLayer;
import de.fentaro.gwx4.layer.UnderlayingLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.TabView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

public class TabController implements View.OnClickListener {

	private static FileLogger.Logger logger =
			FileLogger.getLogger(TabController.class.getSimpleName());

	@Inject
	protected Controller controller;

	@Inject
	private Resources resources;

	@Inject
	protected Context context;

	@Inject
	protected NavigationController navigationController;

	/**
	 * Read from the launching intent's extras; phone mode skips tab icons and edit-mode clearing
	 * but sets up the phone navigation bar on reopen.
	 */
	@InjectExtra("IS_PHONE")
	protected boolean isPhone;

	/**
	 * Index of this tab in the tab strip, mirrored into the TabView tag by init and
	 * decreasePosition.
	 */
	protected int position;

	/**
	 * Navigation stack: index 0 is the home layer and the last element is the top, so the current
	 * position is size minus one.
	 */
	protected ArrayList<Layer> layers;

	protected TabView tabView;

	public Bitmap tabPreview;

	protected final int tabId;

	/** Holds all tab ids that have been given out and are still in use. */
	private static HashSet<Integer> reserved_ids = new HashSet<Integer>();

	public TabController() {
		layerWidth = 0;
		layerHeight = 0;
		layers = new ArrayList<Layer>();
		tabPreview = null;

		tabId = getUniqueTabId();
	}

	/**
	 * Set by initTab and passed to changeTabTo when the tab is selected; volatile, so the value
	 * written in initTab is seen from other threads.
	 */
	protected volatile boolean initialized;

	protected void setTabTitle(String title) {
		// Stays -1 on phones and when no panel supplies an icon.
		int imageResource = -1;

		if (!isPhone) {
			// Tablets only, and needs at least one layer; with an empty stack the position is -1
			// and get throws.
			int numPanels = layers.get(getCurrentLayerPosition())
					.getNumberOfPanels();
			FragmentBase fragment = null;

			// The icon comes from the left panel for one-panel layers and from the middle panel
			// for two or three panels; any other count leaves fragment null.
			switch (numPanels) {
			case 1:
				fragment = layers.get(getCurrentLayerPosition()).getLeftPanel();
				break;
			case 2:
				fragment = layers.get(getCurrentLayerPosition())
						.getMiddlePanel();
				break;
			case 3:
				fragment = layers.get(getCurrentLayerPosition())
						.getMiddlePanel();
				break;
			}

			if (fragment != null && fragment.getFragmentTag() != null) {
				imageResource = fragment.getTabIconResourceId();
			}
		}

		tabView.setLabel(title, imageResource);
	}

	/**
	 * This Method is thread safe!
	 */
	protected synchronized static int getUniqueTabId() {
		// Returns the smallest positive id not yet reserved and reserves it, e.g. reserved {1, 2,
		// 4} gives 3. The loop always ends because the set is finite.
		int id = 1;

		for (int i = 1;; i++) {
			if (!reserved_ids.contains(i)) {
				id = i;
				break;
			}
		}
		reserved_ids.add(id);
		return id;
	}

	public static void removeTabId(int tabId) {
		reserved_ids.remove(tabId);
	}

	public void reloadSchema() {

		// Null layers and null panel slots are skipped; every other panel reloads its schema.
		for (Layer l : layers) {
			if (l != null) {
				for (FragmentBase fragmentBase : l.getPanels()) {
					if (fragmentBase == null) {
						continue;
					}
					fragmentBase.reloadSchema();
				}
			}
		}
	}

	public void refreshCockpit() {
		for (Layer l : layers) {
			if (l != null) {
				for (FragmentBase fragmentBase : l.getPanels()) {
					if (fragmentBase == null) {
						continue;
					}
					// Only cockpit pager panels are refreshed, with refresh(false).
					if (fragmentBase instanceof CockpitPagerFragment) {
						((CockpitPagerFragment) fragmentBase).refresh(false);
					}
				}
			}
		}
	}

	public void saveToAllLayers(SaveToLayerCommand command) {
		for (Layer l : layers) {
			l.doSaveCommand(command);
		}
	}

	@Override
	public void onClick(View v) {
		// If the event lock is taken, the close button is hidden and this tab is removed by
		// position; an out-of-range position frees the lock again here.
		if (controller.getEventLock(2)) {
			v.setVisibility(View.INVISIBLE);

			try {
				navigationController.removeTabController(position);
			} catch (IndexOutOfBoundsException e) {
				controller.freeEventLock();
			}
		}
	}

	public void openLayer(Layer layer) {
		if (layer != null) {
			attachLayer(layer);
			showNextLayer();
		}
	}

	/**
	 * Expects the new layer to be appended already: the layer just below it is deactivated and
	 * closed, then the top is activated, labelled and given navigation up to its depth.
	 */
	protected void showNextLayer() {
		// Close previous layer
		if (layers.size() > 1) {
			Layer previousLayer = layers.get(getCurrentLayerPosition() - 1);
			previousLayer.setActive(false);
			previousLayer.close();
		}

		layers.get(getCurrentLayerPosition()).setActive(true);

		setTabTitle(layers.get(getCurrentLayerPosition()).getLayerName());

		navigationController.enableNavigation(getCurrentLayerPosition());
	}

	public void showHome() {
		navigationController.enableNavigation(0);

		// Captured before trimming so the home layer can reopen from it and it can be closed
		// afterwards.
		Layer previousLayer = getTopLayer();

		// remove all layers beyond the home layer:
		int currentLayerPosition = getCurrentLayerPosition();
		// Removes from the top down to index 1, e.g. with three layers it removes index 2, then 1,
		// leaving only home.
		for (int i = currentLayerPosition; i > 0; i--) {
			if (layers.size() >= i) {
				layers.remove(i);
			}
		}

		layers.get(getCurrentLayerPosition()).reopen(previousLayer, true);
		previousLayer.close();
	}

	/**
	 * Throws Defect on an empty stack and, after popping, when no layer is left, so at least two
	 * layers are needed. With two layers, index 1 is removed and index 0 reopens from it before it
	 * is closed.
	 */
	public void showPreviousLayer() {
		if (getCurrentLayerPosition() == -1) {
			throw new Defect();
		}
		int currentLayerPosition = getCurrentLayerPosition();

		Layer oldLayer = getTopLayer();
		layers.remove(currentLayerPosition);

		if (getCurrentLayerPosition() == -1) {
			throw new Defect();
		}

		Layer layer = layers.get(getCurrentLayerPosition());
		if (layer == null) {
			throw new Defect();
		}

		if (!isPhone) {
			layer.forceClearEditMode();

		}
		layer.reopen(oldLayer, true);
		oldLayer.close();
	}

	public void attachLayer(Layer layer) {
		layers.add(layer);
		setTabTitle(layer.getLayerName());
	}

	/**
	 * Shifts this tab one slot left and keeps the TabView tag equal to the new position.
	 */
	public void decreasePosition() {
		position--;
		tabView.setTag(position);
	}

	/**
	 * Closes every layer, then frees the tab id so a later tab can reuse it.
	 */
	public void cleanUpTab() {
		logger.d("clean up tab " + position);
		for (Layer layer : layers) {
			layer.close();
		}
		removeTabId(tabId);
	}

	public TabView getTabView() {
		return tabView;
	}

	/**
	 * The tab is only switched when it is not already the active one; the keyboard is hidden
	 * first.
	 */
	public void onTabSelected() {
		tabView.requestFocus();
		navigationController.tabSelected(this);

		if (navigationController.getActiveTabPosition() != position) {
			controller.hideKeyboard();
			navigationController.changeTabTo(position, initialized);
		}
	}

	public int getCurrentLayerPosition() {
		return layers.size() - 1;
	}

	/**
	 * An empty stack yields a new NullLayer instead of null, so callers can chain calls.
	 */
	public Layer getTopLayer() {
		return layers.size() == 0 ? new NullLayer() : layers.get(layers.size() - 1);
	}

	/**
	 * Gives the layer just below the top, or a NullLayer when fewer than two layers exist.
	 */
	public UnderlayingLayer getUnderlayingLayer() {
		return layers.size() <= 1 ? new NullLayer() : layers.get(layers.size() - 2);
	}

	/**
	 * Initialize the tab.
	 * @param position The tabs position
	 * @param removeButton if true the tab view can be closed manually.
	 */
	public void init(int position, boolean removeButton) {
		this.position = position;
		tabView = new TabView(context, removeButton);
		// Injects the TabView's own dependencies before the controller and tag are set on it.
		RoboGuice.getInjector(context).injectMembers(tabView);
		tabView.setController(this);
		tabView.setTag(position);
	}

	public int getId() {
		return this.tabId;
	}

	public View getTopLayerLayout() {
		return getTopLayer().getLayerLayout();
	}

	/**
	 * Any failure, such as a top layout without the drawer view (findViewById returns null) or a
	 * view of another type, is printed and ignored; requestDrawerOpen behaves the same way.
	 */
	public void requestDrawerClose() {
		try {
			SlidingDrawer drawer = (SlidingDrawer) getTopLayer()
					.getLayerLayout().findViewById(R.id.extraFrameDrawer);
			drawer.animateClose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestDrawerOpen() {
		try {
			SlidingDrawer drawer = (SlidingDrawer) getTopLayer()
					.getLayerLayout().findViewById(R.id.extraFrameDrawer);
			drawer.animateOpen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onTabTitleChanged() {
		setTabTitle(getTopLayer().getLayerName());
	}

	public void replaceTopLayer(Layer newLayer) {
		// The index is taken before the new layer is opened, so the removal targets the old top.
		int pos = getCurrentLayerPosition();
		Layer old = getTopLayer();
		newLayer.createWithoutAnimation().open();
		old.close();
		layers.remove(pos);
		getTopLayer().setActive(true);
		setTabTitle(getTopLayer().getLayerName());
	}

	public void requestCalendarFragmentChange(long millis,
			ArrayList<ParticipantData> participants,
			ArrayList<ParticipantData> selectableParticipants,
			String selectAllLabel, int initialStatus) {

		// Reloads the top layer with a calendar fragment for the instant given in epoch
		// milliseconds.
		FragmentBase.theTopLayerOf(this).reload(
				FragmentFactory.calendar(new Date(millis), participants,
						selectableParticipants, selectAllLabel, initialStatus));

	}

	/**
	 * Reopens a layer.
	 */
	public void reopenLayer(Layer layerToOpen) {
		setTabTitle(layerToOpen.getLayerName());

		// On phones, the top layer's active fragment rebuilds its navigation bar.
		if (isPhone) {
			getTopLayer().getActiveFragment().setupPhoneNavigationBar();
		}

		navigationController.enableNavigation(getCurrentLayerPosition());
	}

	private static final boolean DESTROY_UNDERLAYING_FRAGMENTS = true;

	public boolean isUnderlayingLayer() {
		return layers.size() > 1;
	}

	public boolean isUnderlayingLayerTheHome() {
		// Exactly two layers means the layer under the top is index 0, the home layer.
		return layers.size() == 2;
	}

	private int layerWidth = 0;
	private int layerHeight = 0;

	/**
	 * Creates the dashboard layer.
	 */
	public void initTab(boolean showCockpit) {
		// Builds the dashboard, creates it and adds it, then marks the tab initialized for
		// onTabSelected.
		Layer layer = buildDashboardLayer(showCockpit);
		layer.create().add();
		initialized = true;
	}

	/**
	 * Creates the dashboard layer based on the given layer.
	 */
	public void initTab(boolean showCockpit, Layer copyFrom) {
		Layer layer = buildDashboardLayer(showCockpit);
		layer.create(copyFrom, false).add();
		initialized = true;
	}

	/**
	 * Builds the Dashboard layer.
	 */
	private Layer buildDashboardLayer(boolean showCockpit) {
		// Both positions start at the default app; they change only when the cockpit is shown.
		int highlightPosition = Product.getDefaultAppId();
		int modulePosition = Product.getDefaultAppId();
		
		if (showCockpit) {
			// The start app is read from a per-login preference key, e.g. a stored 3 gives module
			// 3 and highlight 3.
			modulePosition = (Integer) controller.getPreferences().getPreference(
					Login.getUniquePrefKey("SETTING_START_APP"),
					Product.getDefaultAppId());
			
			// app 2 is never highlighted, the default app stays highlighted instead
			if (modulePosition == 2) {
			  highlightPosition = Product.getDefaultAppId();	
			} else {
			  highlightPosition = modulePosition;
			}
		}

		// The tablet name indexes the dashboard_apps string array by highlightPosition, so that
		// value must be a valid index into the array.
		return LayerBuilder
				.aNewLayer(this, context)
				.with(FragmentFactory.dashboard(showCockpit, highlightPosition, modulePosition))
				.with(FragmentFactory.cockpit(showCockpit, this, context))
				.nameOnPhone(de.fentaro.gwx4.R.string.dashboard)
				
				.nameOnTablet(resources.getStringArray(R.array.dashboard_apps)[highlightPosition])
				.build();
	}
}
