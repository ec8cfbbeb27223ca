/*
 * Pages a ViewPager through single days with one CockpitFragment per page; the middle page, 10500
 * of 21000, is the day of initTimeMillis. The pager calls instantiateItem and destroyItem, which
 * queue add, attach and remove operations on one shared pending transaction; finishUpdate commits
 * that transaction and clears it. Fragments are found again by a tag built from the container id,
 * the position and leftFragment. fragmentsFlag records added positions, so refresh and cleanUp
 * look up only those tags. Every page date comes from the shared initDate calendar, which
 * getTimeMillis shifts temporarily and then restores.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.fragment.CockpitFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

public class CockpitViewPagerAdapter extends PagerAdapter {

    private static FileLogger.Logger logger = FileLogger.getLogger(CockpitViewPagerAdapter.class.getSimpleName());

    @Inject
    protected Controller controller;

    @Inject
    private FragmentManager fragmentManager;

    /**
     * Sized by calling getCount() during field initialization, before the constructor body runs.
     * This works only because getCount returns a constant and reads no field.
     */
    private boolean[] fragmentsFlag = new boolean[getCount()];
    private boolean leftFragment;
    private int pagerID;
    private FragmentTransaction mCurTransaction;
    private int currentPage;
    /**
     * Base date shared by every getTimeMillis call. Monday as first day of the week only affects
     * week-based fields, and none of those are read in this class.
     */
    private Calendar initDate;
    private String selectedGGUID;
    private Layer pagerLayer;

    public CockpitViewPagerAdapter(Context context, boolean leftFragment, long initTimeMillis, String selectedGGUID, Layer pagerLayer) {
        RoboGuice.getInjector(context).injectMembers(this);
        this.leftFragment = leftFragment;
        initDate = new GregorianCalendar();
        initDate.setFirstDayOfWeek(Calendar.MONDAY);
        initDate.setTimeInMillis(initTimeMillis);
        this.selectedGGUID = selectedGGUID;
        this.pagerLayer = pagerLayer;
    }

    @Override
    public int getCount() {
        return 21000;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long time = System.currentTimeMillis();
        logger.d("instantiateItem() position:" + position + " date:" + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(getTimeMillis(position))));

        CockpitFragment cockpitFragment = null;
        // With no current activity no fragment is created and the page object is null. destroyItem
        // and isViewFromObject both accept a null object for this case.
        if (controller.getCurrentActivity() == null) {
            return null;
        }

        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        // Taken from the container id on each call. Tags built before the first call use 0.
        pagerID = container.getId();

        String fragmentName = getTag(position);

        cockpitFragment = (CockpitFragment) fragmentManager.findFragmentByTag(fragmentName);
        // if fragement already exists add it
        if (cockpitFragment != null) {
            logger.d("Attaching item #" + position + ": f=" + fragmentName);
            mCurTransaction.attach(cockpitFragment);
        } else {
            logger.d("Adding item #" + position + ": f=" + fragmentName);
            // Besides the day's time, the fragment also receives its own pager position.
            cockpitFragment = CockpitFragment.newInstance(leftFragment, getTimeMillis(position), selectedGGUID, position);
            cockpitFragment.setFragmentTagFromId(getTagId(position));
            cockpitFragment.setLayer(pagerLayer);
            cockpitFragment.removeDarkenerFromLayout();

            mCurTransaction.add(container.getId(), cockpitFragment, fragmentName);
            fragmentsFlag[position] = true;
        }

        if (Thread.currentThread().getName().equalsIgnoreCase("main"))
            logger.d("instantiateItem() UI: " + (System.currentTimeMillis() - time) + " ms");

        return cockpitFragment;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object object) {
        logger.d("destroyItem() position:" + position);
        if (controller.getCurrentActivity() == null || object == null) {
            return;
        }
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        logger.d("Detaching item #" + position + ": f=" + ((CockpitFragment) object).getFragmentTag());

        if (mCurTransaction != null) {
            mCurTransaction.remove((Fragment) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup view) {
        logger.d("finishUpdate");
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state. Resetting to null makes the next pager update open a fresh transaction.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Pages are one day apart: position p maps to initDate plus (p - 10500) days, so 10501 is the
     * next day. The second add must exactly undo the first, or every later call would start from a
     * moved base date.
     */
    public long getTimeMillis(int position) {
        // shift the shared calendar to the page's day, read it and shift it back
        initDate.add(Calendar.DAY_OF_YEAR, position - (getCount() / 2));
        long returnValue = initDate.getTimeInMillis();
        initDate.add(Calendar.DAY_OF_YEAR, -(position - (getCount() / 2)));

        return returnValue;
    }

    public void setCurrentPage(int position) {
        this.currentPage = position;
    }

    /**
     * Walks all 21000 positions and calls refresh on each flagged fragment that the
     * FragmentManager still holds. No lookup is made while there is no current activity.
     */
    public void refresh() {
        for (int i = 0; i < getCount(); i++) {
            if (fragmentsFlag[i]) {
                CockpitFragment fragment = null;
                if (controller.getCurrentActivity() != null) {
                    fragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(i));
                }
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
    }

    /**
     * Queues each flagged fragment's removal in one transaction and calls that fragment's cleanUp
     * right away, before the commit runs. The commit happens only if at least one fragment was
     * found. A plain commit throws IllegalStateException after the activity has saved its state.
     */
    public void cleanUp() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean found = false;
        for (int i = 0; i < getCount(); i++) {
            if (fragmentsFlag[i]) {
                CockpitFragment fragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(i));
                if (fragment != null) {
                    transaction.remove(fragment);
                    fragment.cleanUp();
                    found = true;
                }
            }
        }
        if (found) {
            transaction.commit();
        }
    }

    /**
     * Looks up the tag for currentPage, which is only as current as the last setCurrentPage call.
     * Returns null if that page has no fragment.
     */
    public CockpitFragment getCurrentFragment() {
        CockpitFragment fragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(currentPage));
        return fragment;
    }

    private String getTag(int n) {
        return CockpitFragment.class.getSimpleName() + getTagId(n);
    }

    /**
     * Example: container id 42, position 10500 and leftFragment false give
     * "_pagerID42_10500_false". The same format is used when adding a fragment and when finding it
     * again.
     */
    private String getTagId(int n) {
        return "_pagerID" + pagerID + "_" + n + "_" + leftFragment;
    }
}
