/*
 * Holds up to four panel fragments (left, middle, right, extra) for one level of a tab's layer
 * stack and swaps them into the shared frames of the activity's browser root. Every create variant
 * and reopen goes through createFragments. It has the subclass build the panels, restores saved
 * state on reopen, counts the panels, tags and binds them in init, and then runs
 * doLayerTransition. That method replaces the fragments in one committed transaction and posts
 * follow-up animation and reopen work to the handler. Before a new layer covers this one,
 * onSaveFragments writes panel state into saveDataForRebuild, and reopen reads it back.
 * counterOfUnfinishedFragments rises for each placed fragment and falls with each
 * notifyFragmentCreated, which gates pending edit-mode changes.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.google.inject.Inject;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.animation.TabInAnimation;
import de.fentaro.gwx4.animation.TabOutAnimation;
import de.fentaro.gwx4.command.SaveToLayerCommand;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.CalendarFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DossierFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.EditFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LayerBuilderSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.PagerFragmentBase;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

import java.io.Serializable;
import java.util.HashMap;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

/**
 * Subclasses must override onCreateFragmentObjects and the phone or tablet naming method, because
 * the base versions throw Defect; setupLayout registers this object as the phone drawer's open and
 * close listener.
 */
public abstract class Layer implements
		SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener, UnderlayingLayer, Serializable {

	// ====================================================================
	// SECTION: CONSTANTS
	// ====================================================================

	private static final String MSG_KEY_LAYER = "MSG_KEY_LAYER";
	/**
	 * The handler below reads only msg.what and msg.obj, not these key names.
	 */
	private static final String MSG_KEY_REOPEN = "MSG_KEY_REOPEN";
	private static final String MSG_KEY_FORWARD = "MSG_KEY_FORWARD";
	private static final String MSG_KEY_SKIPDOTRANSITION = "MSG_KEY_SKIPDOTRANSITION";
	private static final String MSG_KEY_DOANIMATION = "MSG_KEY_DOANIMATION";
	private static final String MSG_KEY_HIDEMAIN = "MSG_KEY_HIDEMAIN";
	private static final String MSG_KEY_ISLAYERANIM = "MSG_KEY_ISLAYERANIM";
	private static final String MSG_KEY_FADE = "MSG_KEY_FADE";

	// ============================================================================================== //
	// SECTION: FIELDS
	// ============================================================================================== //
	@SuppressWarnings("unused")
	private static FileLogger.Logger logger = FileLogger.getLogger(Layer.class.getSimpleName());
	/**
	 * Injected by RoboGuice in the public constructor; used to reach the hosting activity's views
	 * in init and createThumbnailForAnimation.
	 */
	@Inject
	private NavigationController navigationController;

	/**
	 * Cleared in notifyFragmentCreated once every placed fragment has reported creation; while
	 * true, that completion applies isInEditMode to the drawer, darkeners and action bar.
	 */
	protected boolean isEditModeChanging;
	protected boolean isInEditMode;

	/**
	 * Supplies the layer position, top layer and tab id; only the public constructor sets it, and
	 * the no-arg constructor leaves it null.
	 */
	protected final TabController tabController;
	/**
	 * Counts only left, middle and right (see countPanels), never extra; it drives the tablet
	 * width weights and getMainFragment.
	 */
	protected int numberOfPanels;
	/**
	 * Injected from the activity's intent extra; it selects the drawer-based phone path or the
	 * multi-column tablet path throughout the class.
	 */
	@InjectExtra("IS_PHONE")
	protected boolean isPhone;
	/**
	 * Set by each create variant from the current activity; reopen does not set it, so it keeps
	 * the value from the last create, and setupLayout reads display metrics from it.
	 */
	protected Resources resources;
	private boolean animating;
	/**
	 * One bundle shared by all panels: onSaveFragments writes to it, onRestoreFragmentSettings
	 * reads it on reopen, and doSaveCommand hands it to a command.
	 */
	protected Bundle saveDataForRebuild = new Bundle();
	/**
	 * Fixed once in the constructor and used as the prefix of every panel's fragment tag.
	 */
	private String hash_layer;
	private String layerName;

	// panels for LAYER
	protected FragmentBase leftPanel;
	/**
	 * Any of the current panels may be null; a setter moves the previous value into the matching
	 * old field.
	 */
	protected FragmentBase middlePanel;
	protected FragmentBase rightPanel;
	protected FragmentBase extraPanel;

	// panels in LAYOUT
	protected FragmentBase oldLeftPanel;
	/**
	 * These keep the panels displaced by the setters until cleanUpOldFragments cleans them up and
	 * nulls them, which happens after replace commits or in cleanUp.
	 */
	protected FragmentBase oldMiddlePanel;
	protected FragmentBase oldRightPanel;
	protected FragmentBase oldExtraPanel;

	/**
	 * Frame container ids assigned in init; replaceOneFragment stores them into the placed
	 * fragment's frameId.
	 */
	private int leftFrameId;
	protected int middleFrameId;
	private int rightFrameId;
	private int extraFrameId;

	/**
	 * Messages come from messageToHandler after a transaction commit, so this work runs on a later
	 * pass of the message loop rather than inside doLayerTransition.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Marks this layer active, which propagates to its panels, and then tells the tab
			// controller to reopen the layer carried in obj.
			case 52:
				setActive(true);
				tabController.reopenLayer((Layer)msg.obj);
				break;

			// Plays the incoming animation on the shared root view and clears the global
			// FragmentBase animating flag when it ends, which pairs with setAnimating(true) in
			// doLayerTransition.
			case 53:
				Animation anim = (Animation) msg.obj;
				layerLayout.setAnimation(anim);

				anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						FragmentBase.setAnimating(false);
					}
				});

				anim.start();
				break;


			// The shown calls post only 52 and 53; any other code throws Defect.
			default:
				throw new Defect();
			}
		}
	};

	private int counter;

	/**
	 * Sum of getFragmentCount over fragments placed by replaceOneFragment, lowered by one per
	 * notifyFragmentCreated; for counts 1 and 2 it reaches 3 and returns to 0 after three
	 * notifications.
	 */
	private int counterOfUnfinishedFragments;

	/**
	 * Lets setActive notify panels only on a real change, and lets setLayerName refresh the tab
	 * title only while the layer is active.
	 */
	private boolean active;


	@Inject
	protected FragmentManager fragmentManager;

	/**
	 * Performs no injection and leaves tabController null.
	 */
	protected Layer() {
		tabController = null;
	};

	/**
	 * tabController must be assigned before setLayerHashcode, which reads its hash and current
	 * position; injection fills the annotated fields, isPhone included.
	 */
	public Layer(TabController tabController, Context context) {
		this.tabController = tabController;
		RoboGuice.getInjector(context).injectMembers(this);

		setLayerHashcode();
	}

	/**
	 * Must run after the panels exist: it binds them to this layer, and the position it computes
	 * feeds the root view's tag.
	 */
	protected void init() {
		if( extraPanel == null ) {
			logger.d("extraPanel is null, numberofpanels:" + numberOfPanels);
		}

		if (leftPanel != null) {
			leftPanel.setLayer(this);
		}

		if (middlePanel != null) {
			middlePanel.setLayer(this);
		}

		if (rightPanel != null) {
			rightPanel.setLayer(this);
		}

		if (extraPanel != null) {
			extraPanel.setLayer(this);
		}

		// The layer occupies the slot above the current one, so a current position of 1 gives 2.
		initialLayerPosition = tabController.getCurrentLayerPosition() + 1;

		// All layers write into the same browser_root frames, so a transition swaps fragments
		// inside one view tree rather than adding a new one.
		layerLayout = (FrameLayout) navigationController.getFragmentActivity().findViewById(R.id.browser_root);
		// The extra drawer is shown only when an extra panel exists.
		layerLayout.findViewById(R.id.extraFrameDrawer).setVisibility(extraPanel != null ? View.VISIBLE : View.GONE);
		// With tab id 3 and position 2, the root gets the tag "tab3_layer2".
		layerLayout.setTag("tab" + tabController.getId() + "_layer" + initialLayerPosition);

		leftFrameId = R.id.leftFrame;
		middleFrameId = R.id.middleFrame;
		rightFrameId = R.id.rightFrame;
		extraFrameId = R.id.extraFrame;
	}

	@SuppressWarnings("unused")
	public FragmentBase getLeftPanel() {
		return leftPanel;
	}

	/**
	 * Binds the new fragment to this layer before storing it, so a null argument throws a
	 * NullPointerException; the displaced panel waits in oldLeftPanel for cleanup.
	 */
	@SuppressWarnings("unused")
	public void setLeftPanel(FragmentBase fragment) {
		fragment.setLayer(this);

		oldLeftPanel = leftPanel;
		leftPanel = fragment;
	}

	@SuppressWarnings("unused")
	public FragmentBase getExtraPanel() {
		return extraPanel;
	}

	@SuppressWarnings("unused")
	public void setExtraPanel(FragmentBase fragment) {
		fragment.setLayer(this);

		oldExtraPanel = extraPanel;
		extraPanel = fragment;
	}

	@SuppressWarnings("unused")
	public FragmentBase getMiddlePanel() {
		return middlePanel;
	}

	@SuppressWarnings("unused")
	public void setMiddlePanel(FragmentBase fragment) {
		fragment.setLayer(this);

		oldMiddlePanel = middlePanel;
		middlePanel = fragment;
	}

	@SuppressWarnings("unused")
	public FragmentBase getRightPanel() {
		return rightPanel;
	}

	@SuppressWarnings("unused")
	public void setRightPanel(FragmentBase fragment) {
		fragment.setLayer(this);

		oldRightPanel = rightPanel;
		rightPanel = fragment;
	}

	public int getNumberOfPanels() {
		return numberOfPanels;
	}

	/**
	 * @return all of the current panels in this <code>Layer</code> as an array
	 *         of <code>FragmentBase</code>.
	 */
	public FragmentBase[] getPanels() {
		return new FragmentBase[] { leftPanel, middlePanel, rightPanel,
				extraPanel };
	}

	public TabController getTabController() {
		return tabController;
	}

	/**
	 * Phones only get drawer listeners. On tablets, the dividers are 2dp wide scaled by
	 * densityDpi/160 (320 dpi gives 4 px) and as tall as the header. The frames share width by
	 * weight: one panel gives left all of it, two split left and middle 1:1, three use 1:2:1. Any
	 * other count leaves the existing layout params.
	 */
	private void setupLayout() {
		if (isPhone) {
			SlidingDrawer drawer = (SlidingDrawer) layerLayout
					.findViewById(R.id.extraFrameDrawer);
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
		} else { // tabletsnál
			FrameLayout flLeft = (FrameLayout) layerLayout
					.findViewById(R.id.leftFrame);
			FrameLayout flMiddle = (FrameLayout) layerLayout
					.findViewById(R.id.middleFrame);
			FrameLayout flRight = (FrameLayout) layerLayout
					.findViewById(R.id.rightFrame);

			View divider1 = layerLayout.findViewById(R.id.divider1);
			View divider2 = layerLayout.findViewById(R.id.divider2);

			DisplayMetrics metrics = resources.getDisplayMetrics();

			int dividerWidth = (int) (2f * (metrics.densityDpi / 160f));
			int dividerHeight = (int) (resources
					.getDimension(R.dimen.fragment_include_header_height));

			divider1.setLayoutParams(new LinearLayout.LayoutParams(dividerWidth, dividerHeight));
			divider2.setLayoutParams(new LinearLayout.LayoutParams(dividerWidth, dividerHeight));

			switch (numberOfPanels) {
			case 1:
				divider1.setVisibility(View.GONE);
				divider2.setVisibility(View.GONE);

				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1.0f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0f));

				break;
			case 2:
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.GONE);

				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0f));

				break;
			case 3:
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);

				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 2f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));

				break;
			}

		}
	}

	/**
	 * Each old panel is cleaned up and then nulled, so a second call does nothing.
	 */
	private void cleanUpOldFragments() {
		if (oldLeftPanel != null) {
			oldLeftPanel.cleanUp();
			oldLeftPanel = null;
		}

		if (oldMiddlePanel != null) {
			oldMiddlePanel.cleanUp();
			oldMiddlePanel = null;
		}

		if (oldRightPanel != null) {
			oldRightPanel.cleanUp();
			oldRightPanel = null;
		}

		if (oldExtraPanel != null) {
			oldExtraPanel.cleanUp();
			oldExtraPanel = null;
		}
	}

	/**
	 * Leaves the extra frame untouched.
	 */
	public void replace(boolean left, boolean middle, boolean right) {
		replace(left, middle, right, false);
	}

	/**
	 * Passes no old fragment, so a frame whose current panel is null is left as it is rather than
	 * emptied; old panels are cleaned only after the commit has been queued.
	 */
	public void replace(boolean left, boolean middle, boolean right, boolean extra) {
		FragmentTransaction fragmentTransaction;
		fragmentTransaction = fragmentManager.beginTransaction();
		// Before init the root is null; the method then logs and returns without committing the
		// transaction it began.
		if (layerLayout == null) {
			logger.e("layer layout is null!");
			return;
		}

		if (left) {
			replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, null, null);
		}
		if (middle) {

			replaceOneFragment(fragmentTransaction, middleFrameId, middlePanel, null, null);
		}
		if (right) {
			replaceOneFragment(fragmentTransaction, rightFrameId, rightPanel, null, null);
		}
		if (extra) {
			replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, null, null);
		}

		fragmentTransaction.commitAllowingStateLoss();
		cleanUpOldFragments();
	}

	/**
	 * On tablets all four frames are replaced, and a frame with no new panel loses the old layer's
	 * fragment; on phones only the extra and left frames change, and no handler messages are
	 * posted.
	 */
	private void doLayerTransition(Layer oldLayer, boolean isReopen, int animation) {
		Log.e("vvv2", "doLayerTransition:" + oldLayer.numberOfPanels);

		if (!isPhone) {
			if (animation != 0) {
				FragmentBase.setAnimating(true);
			}

			// The snapshot must come before setupLayout and the transaction change the shared
			// root, because it captures the old layer's content for the outgoing animation.
			if (animation != 0 && oldLayer != null && oldLayer.numberOfPanels > 0) {
				createThumbnailForAnimation(animation, false);
			}

			setupLayout();

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, oldLayer.leftPanel, null);
			replaceOneFragment(fragmentTransaction, middleFrameId, middlePanel, oldLayer.middlePanel, null);
			replaceOneFragment(fragmentTransaction, rightFrameId, rightPanel, oldLayer.rightPanel, null);
			replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, oldLayer.extraPanel, null);

			fragmentTransaction.commitAllowingStateLoss();

			if (animation != 0) {
				// Passes the entering variant (in = true) for the new content, while the thumbnail
				// plays the leaving variant.
				messageToHandler(53, createAnimation(animation, true));
			}
			if( isReopen ) {
				messageToHandler(52, this);
			}
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, oldLayer.extraPanel, null);

			// setCustomAnimations applies only to operations added after it, so the extra frame
			// swap above is not animated; reopen slides in from the left, forward from the right.
			if( animation != 0 && isReopen ) {
				fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			} else if (animation != 0) {
				fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, oldLayer.leftPanel, null);

			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	private int initialLayerPosition;

	/**
	 * An unmeasured root (zero width or height) gets no snapshot. Otherwise the whole root is
	 * drawn into an ARGB_8888 bitmap, 4 bytes per pixel (1280x800 is about 4 MB), and shown on an
	 * overlay view while the leaving animation runs.
	 */
	private void createThumbnailForAnimation(int animation, boolean in) {
		if (layerLayout.getWidth() == 0 || layerLayout.getHeight() == 0) {
			return;
		}

		final Bitmap bitmap = Bitmap.createBitmap(layerLayout.getWidth(), layerLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		layerLayout.draw(c);

		View canvasView = navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer);
		canvasView.setVisibility(View.VISIBLE);
		canvasView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));

		Animation anim = createAnimation(animation, in);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the animation ends, the overlay is hidden and its background dropped before
				// the bitmap is recycled, so no view still draws the recycled bitmap.
				navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer).setVisibility(View.GONE);
				navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer).setBackgroundDrawable(null);
				bitmap.recycle();
			}
		});
		canvasView.setAnimation(anim);
		anim.start();
	}

	/**
	 * Codes 2 to 4 load slide or fade resources, and code 1 builds tab animations lasting 1000 ms;
	 * in picks the entering variant; any other code yields null.
	 */
	private Animation createAnimation(int animation, boolean in) {
		Animation animationEvent = null;

		if (animation == 4) { // FADE
			animationEvent = in ? AnimationUtils.loadAnimation(context, R.anim.fade_in) : AnimationUtils.loadAnimation(context, R.anim.fade_out);
		} else if (animation == 2) { // RIGHTTOLEFT
			animationEvent = in ? AnimationUtils.loadAnimation(context, R.anim.slide_in_right) : AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		} else if (animation == 3) { //LEFTTORIGHT
			animationEvent = in ? AnimationUtils.loadAnimation(context, R.anim.slide_in_left) : AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		} else if (animation == 1) {
			if (in) {
				TabInAnimation anim = new TabInAnimation();
				anim.setDuration(1000);
				animationEvent = anim;
			} else {
				TabOutAnimation anim = new TabOutAnimation();
				anim.setDuration(1000);
				animationEvent = anim;
			}
		}

		return animationEvent;
	}

	/**
	 * A new fragment replaces whatever fills the frame and adds its fragment count to the
	 * unfinished counter; only when there is no new one is the old fragment removed and cleaned
	 * up.
	 */
	private void replaceOneFragment(FragmentTransaction fragmentTransaction, int id,
			FragmentBase newFragment, FragmentBase oldFragment, Bundle saveData) {
		if (newFragment != null) {
			fragmentTransaction.replace(id, newFragment, newFragment.getFragmentTag());
			newFragment.frameId = id;
			counterOfUnfinishedFragments += newFragment.getFragmentCount();
		} else if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
			oldFragment.cleanUp();
		}
	}

	private void removeOneFragment(FragmentTransaction fragmentTransaction, int id,
			FragmentBase newFragment, FragmentBase oldFragment, Bundle saveData) {
		Log.d("vvv", " removeOneFragment: " + oldFragment);
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
			oldFragment.cleanUp();
		}
	}

	/**
	 * Unlike replaceOneFragment, this adds on top of existing content and leaves the unfinished
	 * counter unchanged.
	 */
	private void addOneFragment(FragmentTransaction fragmentTransaction, int id, FragmentBase newFragment) {
		Log.i("vvv", " addOneFragment: " + newFragment);
		if (newFragment != null) {
			fragmentTransaction.add(id, newFragment, newFragment.getFragmentTag());
			newFragment.frameId = id;
		}
	}

	/**
	 * The base answer is false.
	 */
	protected boolean isNewEntity() {
		return false;
	}

	private FrameLayout layerLayout;

	public FrameLayout getLayerLayout() {
		return layerLayout;
	}

	public void setLayerName(String name) {
		this.layerName = name;
		if(active) {
			tabController.onTabTitleChanged();
		}
	}

	@Override
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Only the phone layout uses the drawer, so a tablet call throws Defect.
	 */
	public void setDrawerVisibility(int visibility) {
		if(!isPhone) throw new Defect();

		layerLayout.findViewById(R.id.extraFrameDrawer).setVisibility(visibility);
	}

	/**
	 * Returns false when the layout has no drawer view as well as when the drawer is closed.
	 */
	public boolean isDrawerOpened() {
		SlidingDrawer drawer = ((SlidingDrawer)layerLayout.findViewById(R.id.extraFrameDrawer));
		if(drawer != null && drawer.isOpened()) {
			return true;
		}
		return false;
	}

	/**
	 * A repeated call with the same value does nothing, so panels see each change only once.
	 */
	public void setActive(boolean active) {
		if(this.active != active) {
			logger.d("setActive() layer:" + layerName + " active:" + active);

			this.active = active;

			if(leftPanel != null) {
				leftPanel.setActive(active);
			}
			if(middlePanel != null) {
				middlePanel.setActive(active);
			}
			if(rightPanel != null) {
				rightPanel.setActive(active);
			}
			if(extraPanel != null) {
				extraPanel.setActive(active);
			}
		}
	}

	/**
	 * instanceof is false for null entries, so absent panels are skipped; either class flag also
	 * counts as animating.
	 */
	public boolean isAnimating() {

		for (FragmentBase panel : getPanels()) {
			if( panel instanceof PagerFragmentBase) {
				if(((PagerFragmentBase)panel).isAnimating()) {
					return true;
				}
			}
		}

		if( animating || tabChangeAnimating ) {
			return true;
		}

		return false;
	}

	/**
	 * Deactivates first so the panels are inactive before their own cleanUp runs; the old panels
	 * are then cleaned as well.
	 */
	private void cleanUp() {
		logger.d("cleanUp() " + layerName);

		setActive(false);

		if (leftPanel != null) {
			leftPanel.cleanUp();
		}
		if (middlePanel != null) {
			middlePanel.cleanUp();
		}
		if (rightPanel != null) {
			rightPanel.cleanUp();
		}
		if (extraPanel != null) {
			extraPanel.cleanUp();
		}
		cleanUpOldFragments();
	}

	@Override
	public void onDrawerOpened() {
		logger.d("DRAWER - opened");
	}

	@Override
	public void onDrawerClosed() {
		logger.d("DRAWER - closed");
	}

	/**
	 * The extra panel counts as active only while the drawer is open.
	 */
	public FragmentBase getActiveFragment() {
		return (isDrawerOpened() ? getExtraPanel() : getLeftPanel());
	}

	/**
	 * Applies the darkener to every non-null panel, extra included.
	 */
	public void setDarkenerOn(boolean set) {
		setDarkenerOn(leftPanel, set);
		setDarkenerOn(middlePanel, set);
		setDarkenerOn(rightPanel, set);
		setDarkenerOn(extraPanel, set);
	}

	public void setLoaderWithDarkenerOn(boolean set) {
		setLoaderWithDarkenerOn(leftPanel, set);
		setLoaderWithDarkenerOn(middlePanel, set);
		setLoaderWithDarkenerOn(rightPanel, set);
		setLoaderWithDarkenerOn(extraPanel, set);
	}

	private void setDarkenerOn(FragmentBase fragment, boolean set) {
		if (fragment != null) {
			fragment.setDarkenerOn(set);
		}
	}

	private void setLoaderWithDarkenerOn(
			FragmentBase fragment, boolean set) {
		if (fragment != null) {
			fragment.setLoaderWithDarkenerOn(set);
		}
	}

	/**
	 * The dossier panel is extra on phones and right on tablets.
	 */
	public void refreshDossier() {
		if (getDossierFragment() != null) {
			getDossierFragment().refresh();
		}
	}

	/**
	 * Creates this layer.
	 *
	 * @return itself
	 */
	public Layer create() {
		// The current top layer saves its panel state into its own bundle, so a later reopen can
		// restore it; the layer then builds forward with the right-to-left layer animation.
		resources = controller.getCurrentActivity().getResources();

		setLayerName(onSetLayerName());
		Layer oldLayer = tabController.getTopLayer();
		oldLayer.onSaveFragments();

		createFragments(oldLayer, true, true, false);
		return this;
	}

	/**
	 * Creates this layer.
	 *
	 * @return itself
	 */
	public Layer createWithoutAnimation() {
		// Same as create(), except that animate is false and the transition uses code 0, with no
		// animation and no animating flag.
		resources = controller.getCurrentActivity().getResources();

		setLayerName(onSetLayerName());
		Layer oldLayer = tabController.getTopLayer();
		oldLayer.onSaveFragments();

		createFragments(oldLayer, true, true, false, false);
		return this;
	}

	/**
	 * Creates this layer.
	 *
	 * @return itself
	 */
	public Layer create(Layer layer) {
		// Takes the outgoing layer from the argument instead of the tab's top layer.
		resources = controller.getCurrentActivity().getResources();

		setLayerName(onSetLayerName());

		layer.onSaveFragments();

		createFragments(layer, true, true, false);
		return this;
	}

	/**
	 * Creates this layer.
	 *
	 * @param animateAsLayerTransition animate the transition as layer transition
	 * @return itself
	 */
	public Layer create(Layer layer, boolean animateAsLayerTransition) {
		// When animateAsLayerTransition is false, the transition uses tab animation code 1 instead
		// of a slide.
		resources = controller.getCurrentActivity().getResources();

		setLayerName(onSetLayerName());

		layer.onSaveFragments();

		createFragments(layer, true, animateAsLayerTransition, false);
		return this;
	}

	/**
	 * Defaults animate to true.
	 */
	private void createFragments(Layer oldLayer, boolean isForward, boolean isLayerAnimation, boolean reopen) {
		createFragments(oldLayer, isForward, isLayerAnimation, reopen, true);
	}

	/**
	 * The order matters: panels must exist before they are told about recreation, restored,
	 * counted, tagged and bound in init, and init must run before the transition uses the root and
	 * frame ids.
	 */
	private void createFragments(Layer oldLayer, boolean isForward, boolean isLayerAnimation, boolean reopen, boolean animate) {
		onCreateFragmentObjects(isForward);

		// isForward is false only on the reopen path.
		boolean isRecreated = !isForward;
		tellRecreatedToFragments(isRecreated);

		// Restores the state saved by onSaveFragments before the panels are counted and placed.
		if (reopen) {
			onRestoreFragmentSettings();
		}

		countPanels();

		setFragmentTagFromId();

		init();

		// Maps direction to an animation code: 0 (none) when animate is false, 1 when not
		// animating as a layer transition, 2 (right to left) going forward, 3 (left to right) on
		// reopen. Code 4 (fade) is never picked here.
		if (!animate) {
			doLayerTransition(oldLayer, reopen, 0);
		} else if( !isLayerAnimation ) {
			doLayerTransition(oldLayer, reopen, 1);
		} else {
			if (isForward) {
				doLayerTransition(oldLayer, reopen, 2);
			} else {
				doLayerTransition(oldLayer, reopen, 3);
			}
		}
	}

	public Layer open() {
		tabController.openLayer(this);
		return this;
	}

	public Layer add() {
		tabController.attachLayer(this);
		return this;
	}

	/**
	 * After the cleanup, dropping the references leaves getPanels all null.
	 */
	public void close() {
		logger.d("close() "+layerName);
		cleanUp();

		leftPanel = null;
		middlePanel = null;
		rightPanel = null;
		extraPanel = null;
	}

	/**
	 * Takes a pooled Message and queues it for the handler on its looper.
	 */
	private void messageToHandler(int id, Object obj) {
		Message msg = Message.obtain();
		msg.setTarget(handler);
		msg.what = id;
		msg.obj = obj;
		msg.sendToTarget();
	}

	public void reopen(Layer oldLayer, boolean animateAsLayerTransition) {
		logger.d("reopen() "+layerName);
		// Uses code 3 (left to right) when animated as a layer transition, otherwise code 1.
		createFragments(oldLayer, false, animateAsLayerTransition, true);
	}

	/**
	 * Counts only left, middle and right, so left, right and extra give 2.
	 */
	protected void countPanels() {
		numberOfPanels = 0;

		if (leftPanel != null) {
			numberOfPanels++;
		}
		if (middlePanel != null) {
			numberOfPanels++;
		}
		if (rightPanel != null) {
			numberOfPanels++;
		}
	}

	/**
	 * Sums fragment counts for left, middle and right only.
	 */
	private int countUnfinishedFragments() {
		int count = 0;

		if(leftPanel != null) {
			count += leftPanel.getFragmentCount();
		}
		if(middlePanel != null) {
			count += middlePanel.getFragmentCount();
		}
		if(rightPanel != null) {
			count += rightPanel.getFragmentCount();
		}
		return count;
	}

	/**
	 * A tab controller hash of 12345 at current position 0 gives "_tcHash12345_layer1".
	 */
	private void setLayerHashcode() {
		hash_layer = "_tcHash" + tabController.hashCode() + "_layer" + (tabController.getCurrentLayerPosition() + 1);
	}

	/**
	 * Adds the slot number 1 to 4 and a random double, so rebuilding the same layer yields new
	 * tags, for example "_tcHash12345_layer1_2_0.53".
	 */
	protected void setFragmentTagFromId() {
		setFragmentTagFromId(leftPanel, hash_layer + "_1_" + Math.random());
		setFragmentTagFromId(middlePanel, hash_layer + "_2_" + Math.random());
		setFragmentTagFromId(rightPanel, hash_layer + "_3_" + Math.random());
		setFragmentTagFromId(extraPanel, hash_layer + "_4_" + Math.random());
	}

	private void setFragmentTagFromId(FragmentBase panel, String layerHashId) {
		if (panel != null) {
			panel.setFragmentTagFromId(layerHashId);
		}
	}

	/**
	 * Dispatches on device type; both base versions throw Defect.
	 */
	protected String onSetLayerName() {
		return isPhone ? onSetLayerNamePhone() : onSetLayerNameTablet();
	}

	protected String onSetLayerNamePhone() {
		throw new Defect();
	}

	protected String onSetLayerNameTablet() {
		throw new Defect();
	}

	protected LinkItem onSetLinkItem() {
		return null;
	}

	/**
	 * All panels write into the one shared bundle, so keys used by two panels would overwrite each
	 * other.
	 */
	public void onSaveFragments() {
		onSaveFragment(leftPanel);
		onSaveFragment(middlePanel);
		onSaveFragment(rightPanel);
		onSaveFragment(extraPanel);
	}

	private void onSaveFragment(FragmentBase fragment) {
		if (fragment != null) {
			fragment.onSaveForRebuild(saveDataForRebuild);
		}
	}

	/**
	 * Called only from createFragments on reopen, after onCreateFragmentObjects has built fresh
	 * panel objects.
	 */
	protected void onRestoreFragmentSettings() {
		onRestoreFragments(leftPanel);
		onRestoreFragments(middlePanel);
		onRestoreFragments(rightPanel);
		onRestoreFragments(extraPanel);
	}

	private void onRestoreFragments(FragmentBase fragment) {
		if (fragment != null) {
			fragment.onRestoreAtRebuild(saveDataForRebuild);
		}
	}

	protected void onSetRightFragment() {
	}

	/**
	 * Subclasses assign the panel fields here; isForward is false when the layer is being rebuilt
	 * on reopen.
	 */
	protected void onCreateFragmentObjects(boolean isForward) {
		throw new Defect();
	}

	/**
	 * Used to load the animation resources and to build the thumbnail drawable.
	 */
	@Inject
	protected Context context;
	@Inject
	protected Controller controller;
	/**
	 * Read only in isAnimating.
	 */
	private boolean tabChangeAnimating;

	/**
	 * The command receives the live shared bundle before it runs.
	 */
	public void doSaveCommand(SaveToLayerCommand command) {
		command.setFragmentSaveData(saveDataForRebuild);
		command.execute();
	}

	/**
	 * Phones and single-panel tablets use left, two tablet panels use right, and any other count
	 * uses middle.
	 */
	public FragmentBase getMainFragment() {
		return (!isPhone && numberOfPanels != 1 ?
			(numberOfPanels == 2 ? rightPanel : middlePanel) :
			leftPanel
		);
	}

	public FragmentBase getRightFragment() {
		return rightPanel;
	}

	public FragmentBase getLeftFragment() {
		return leftPanel;
	}

	public FragmentBase getDossierFragment() {
		return isPhone ? extraPanel : rightPanel;
	}

	@Override
	public String toString() {
		return layerName+"[ "+leftPanel+", "+middlePanel+", "+rightPanel+", "+extraPanel+" ]";
	}

	public void replaceTopLayer() {
		tabController.replaceTopLayer(this);
	}

	private void tellRecreatedToFragments(boolean isRecreated) {
		tellRecreatedToFragments(leftPanel, isRecreated);
		tellRecreatedToFragments(middlePanel, isRecreated);
		tellRecreatedToFragments(rightPanel, isRecreated);
		tellRecreatedToFragments(extraPanel, isRecreated);
	}

	private void tellRecreatedToFragments(FragmentBase fragment, boolean isRecreated) {
		if( fragment != null ) {
			fragment.tellRecreated(isRecreated);
		}
	}

	/**
	 * Each reload overload returns this unchanged.
	 */
	public Layer reload(LeftFragmentBuilder fragment) {
		return this;
	}

	public Layer reload(MainFragmentBuilder fragment) {
		return this;
	}

	public Layer reload(DossierFragmentBuilder leftFragmentBuilder) {
		return this;
	}

	public Layer reload(EditFragmentBuilder editFragmentBuilder) {
		return this;
	}

	public Layer reload(CalendarFragmentBuilder fragment) {
		return this;
	}

	/**
	 * Builds a new layer from the builder and puts it in place of the tab's top layer.
	 */
	public void replaceWith(LayerBuilderSyntax builder) {
		tabController.replaceTopLayer(builder.build());
	}


	// ==================================================================================================
	// SECTION: GWOBJECT
	// ==================================================================================================

	public ObjectType getObjectType() {
		return null;
	}

	public Layer set(ObjectType objectType) {
		return this;
	}

	/**
	 * Once the counter reaches zero or below and an edit-mode change is pending, phones hide the
	 * drawer in edit mode, while tablets force darkeners on the left and right panels and hide the
	 * activity's action bar. The flag is then cleared, so a count of 2 applies the change only on
	 * the second call.
	 */
	public void notifyFragmentCreated(FragmentBase fragmentBase) {
		counterOfUnfinishedFragments--;

		if( isLayerFragmentsCreated() ) {// itt történt az editmode
			if (isEditModeChanging) {

				if (isPhone) {
					setDrawerVisibility(isInEditMode ? View.GONE : View.VISIBLE);
				} else {
					getLeftPanel().setForcedDarkener(isInEditMode);
					if (getRightPanel() != null) {
						getRightPanel().setForcedDarkener(isInEditMode);
					}

					((XRMBrowser)getLeftPanel().getActivity()).hideActionBar(isInEditMode);
				}

				isEditModeChanging = false;
			}
		}
	}

	/**
	 * Using <= 0 keeps the check true if more notifications arrive than were counted.
	 */
	public boolean isLayerFragmentsCreated() {
		return (counterOfUnfinishedFragments <= 0);
	}

	/**
	 * These edit-mode hooks do nothing in the base class.
	 */
	public void setEditMode() {
	}

	public void clearEditMode() {
	}

	public void forceClearEditMode() {
	}

	/**
	 * Reads the right panel on every device, unlike getDossierFragment, and returns null when
	 * there is no right panel.
	 */
	public HashMap<String, DossierFilterData> getDossierFilterFromRightPanel() {
		HashMap<String, DossierFilterData> result = null;
		FragmentBase fragment = getRightPanel();
		if (fragment != null) {
			result = fragment.getFilter();
		}
		return result;
	}
}
