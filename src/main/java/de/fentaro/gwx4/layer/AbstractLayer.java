/*
 * Decides which fragments fill a layer's panels using overridable hooks that all return null by
 * default, so a subclass overrides only the panels it uses. onCreateFragmentObjects picks the
 * layout once, and the replace methods later rebuild a single panel from the same hooks. On a
 * phone the main fragment lives in the left panel and the dossier in the extra panel; on a tablet
 * they go to the middle and right panels.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;
import android.view.View;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.EmptyFragment;
import de.fentaro.gwx4.fragment.FragmentBase;

public abstract class AbstractLayer extends Layer {
    public AbstractLayer(TabController tabController, Context context) {
        super(tabController, context);
    }

    /**
     * A non-null calendar fragment wins and nothing else is built. Example: a tablet subclass that
     * overrides only onSetMainFragment reaches the last branch and gets Empty left and right
     * panels around its main fragment.
     */
    @Override
    protected void onCreateFragmentObjects(boolean openNextLevel) {
        leftPanel = onSetCalendarFragment();

        if (leftPanel == null) {
            leftPanel = onSetDashboardFragment();

            if (leftPanel != null) {

            	if (!isPhone) middlePanel = onSetMainFragment();

            } else if (isPhone) {
                leftPanel = onSetMainFragment();

                if (leftPanel != null)
                    leftPanel.setLinkTo(onSetLinkItem());

                extraPanel = onSetDossierFragment();
            } else {
                leftPanel = onSetLeftFragment();
                rightPanel = onSetDossierFragment();
                middlePanel = onSetMainFragment();

                if (middlePanel != null)
                    middlePanel.setLinkTo(onSetLinkItem());

                // Placeholders fill both side panels only when neither exists, so a tablet layer
                // with just a main fragment still shows three panels.
                if (leftPanel == null && rightPanel == null && middlePanel != null) {
                    leftPanel = EmptyFragment.newInstance();
                    rightPanel = EmptyFragment.newInstance();
                }

                if (middlePanel == null)
                    middlePanel = EmptyFragment.newInstance();
            }
        }
    }

    /**
     * A null result means the panel is absent, which onCreateFragmentObjects checks to choose its
     * layout.
     */
    @SuppressWarnings("WeakerAccess")
    protected FragmentBase onSetLeftFragment() {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    protected FragmentBase onSetMainFragment() {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    protected FragmentBase onSetDossierFragment() {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    protected FragmentBase onSetCalendarFragment() {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    protected FragmentBase onSetDashboardFragment() {
        return null;
    }

	public void setMainFragment(FragmentBase fragment) {
		if (isPhone) {
            setLeftPanel(fragment);
        } else {
            setMiddlePanel(fragment);
        }
	}

	/**
	 * Rebuilds the main fragment from its hook and refreshes the tags, then passes replace the
	 * flag for the panel that setMainFragment filled on this device.
	 */
	protected void replaceMainFragment() {
		setMainFragment(onSetMainFragment());
		setFragmentTagFromId();
        if (isPhone) {
			replace(true, false, false);
        } else {
			replace(false, true, false);
        }
	}
	
	protected void replaceLeftFragment() {
		setLeftPanel(onSetLeftFragment());
		setFragmentTagFromId();
        replace(true, false, false);
	}
	
	protected void replaceCalendarFragment() {
		setLeftPanel(onSetCalendarFragment());
		setFragmentTagFromId();
		replace(true, false, false);
	}
	
	public void setDossierFragment(FragmentBase fragment) {
		if (isPhone) {
            setExtraPanel(fragment);
        } else {
            setRightPanel(fragment);
        }
	}
	
	protected void replaceDossierFragment() {
		setDossierFragment(onSetDossierFragment());
		setFragmentTagFromId();
        if (isPhone) {
			replace(false, false, false, true);
			// On a phone the drawer is shown only while a dossier fragment exists and is hidden
			// otherwise.
			setDrawerVisibility(((getDossierFragment() != null) ? View.VISIBLE : View.GONE));
        } else {
			replace(false, false, true);
        }
	}
}
