/*
 * Pages a ViewPager through weeks with one CampusCalendarListFragment per page; the middle page,
 * 10500 of 21000, is the week of initTimeMillis. The pager calls instantiateItem and destroyItem,
 * which queue add, attach and remove operations on one shared pending transaction; finishUpdate
 * commits that transaction and clears it. Fragments are found again by a tag built from the
 * container id, the position and leftFragment. fragmentsFlag records which positions had a
 * fragment added, so refresh and cleanUp look up only those tags. Nothing is saved to or restored
 * from the pager state.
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
import de.fentaro.gwx4.fragment.CampusCalendarListFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

public class CampusAppointmentsViewPagerAdapter extends PagerAdapter {

    private static FileLogger.Logger logger = FileLogger.getLogger(CampusAppointmentsViewPagerAdapter.class.getSimpleName());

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
    /**
     * Taken from the container id on each instantiateItem call. Tags built before the first call
     * use 0.
     */
    private int pagerID;
    /**
     * Pending transaction that instantiateItem and destroyItem add to until finishUpdate commits
     * it. It is null whenever nothing is queued.
     */
    private FragmentTransaction mCurTransaction;
    private int currentPage;
    private long initTimeMillis;
    private String selectedGGUID;
    private Layer pagerLayer;

    public CampusAppointmentsViewPagerAdapter(Context context, boolean leftFragment, long initTimeMillis, String selectedGGUID, Layer pagerLayer) {
        RoboGuice.getInjector(context).injectMembers(this);
        this.leftFragment = leftFragment;
        this.initTimeMillis = initTimeMillis;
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

        CampusCalendarListFragment campusCalendarListFragment = null;
        // With no current activity no fragment is created and the page object is null. destroyItem
        // and isViewFromObject both accept a null object for this case.
        if (controller.getCurrentActivity() == null) {
            return null;
        }

        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        pagerID = container.getId();

        String fragmentName = getTag(position);

        campusCalendarListFragment = (CampusCalendarListFragment) fragmentManager.findFragmentByTag(fragmentName);
        // if fragement already exists add it
        if (campusCalendarListFragment != null) {
            logger.d("Attaching item #" + position + ": f=" + fragmentName);
            mCurTransaction.attach(campusCalendarListFragment);
        } else {
            logger.d("Adding item #" + position + ": f=" + fragmentName);
            campusCalendarListFragment = CampusCalendarListFragment
                    .newInstance(leftFragment, "" + getTimeMillis(position), selectedGGUID, false, null);
            campusCalendarListFragment.setFragmentTagFromId(getTagId(position));
            campusCalendarListFragment.setLayer(pagerLayer);
            campusCalendarListFragment.removeDarkenerFromLayout();

            mCurTransaction.add(container.getId(), campusCalendarListFragment, fragmentName);
            fragmentsFlag[position] = true;
        }

        if (Thread.currentThread().getName().equalsIgnoreCase("main"))
            logger.d("instantiateItem() UI: " + (System.currentTimeMillis() - time) + " ms");

        return campusCalendarListFragment;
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
        logger.d("Detaching item #" + position + ": f=" + ((CampusCalendarListFragment) object).getFragmentTag());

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
     * Pages are whole weeks apart: position p maps to initTimeMillis plus (p - 10500) * 7 days, so
     * 10499 is one week earlier. Adding to DAY_OF_YEAR on a GregorianCalendar rolls over year ends
     * and keeps the local time of day.
     */
    private long getTimeMillis(int position) {
        Calendar interval = new GregorianCalendar();
        interval.setTimeInMillis(initTimeMillis);
        interval.add(Calendar.DAY_OF_YEAR, (position - getCount() / 2) * 7);

        return interval.getTimeInMillis();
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
                CampusCalendarListFragment fragment = null;
                if (controller.getCurrentActivity() != null) {
                    fragment = (CampusCalendarListFragment) fragmentManager.findFragmentByTag(getTag(i));
                }
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
    }

    /**
     * Queues every flagged fragment's removal in one transaction and commits only if at least one
     * was found. A plain commit throws IllegalStateException if it runs after the activity has
     * saved its state.
     */
    public void cleanUp() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean found = false;
        for (int i = 0; i < getCount(); i++) {
            if (fragmentsFlag[i]) {
                CampusCalendarListFragment fragment = (CampusCalendarListFragment) fragmentManager.findFragmentByTag(getTag(i));
                if (fragment != null) {
                    transaction.remove(fragment);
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
    public CampusCalendarListFragment getCurrentFragment() {
        CampusCalendarListFragment fragment = (CampusCalendarListFragment) fragmentManager.findFragmentByTag(getTag(currentPage));
        return fragment;
    }

    private String getTag(int n) {
        return CampusCalendarListFragment.class.getSimpleName() + getTagId(n);
    }

    /**
     * Example: container id 42, position 10500 and leftFragment true give "_pagerID42_10500_true".
     * Including leftFragment makes the tags differ between its two values.
     */
    private String getTagId(int n) {
        return "_pagerID" + pagerID + "_" + n + "_" + leftFragment;
    }
}
