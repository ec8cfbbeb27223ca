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
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.CalendarFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

/**
 * This class gets the Dates from the Arguments to get the right entries from the calendar database and the selection of the users
 * 
 */
public class CalendarViewPagerAdapter extends PagerAdapter {

    private static FileLogger.Logger logger = FileLogger.getLogger(CalendarViewPagerAdapter.class.getSimpleName());

    @Inject
    protected Controller controller;

    @Inject
    private FragmentManager fragmentManager;
    private FragmentTransaction mCurTransaction;
    private CalendarFragment calendarFragment;

    private boolean[] fragmentsFlag;

    private int displayed_days;
    private boolean allDayVisible;
    private final long initTimeMillis;
    private long currentTimeMillis;
    private ArrayList<ParticipantData> participants;
    private String selectedName;
    private int currentPage;
    private OnFragmentTimeListener onFragmentTimeListener;
    private boolean disableReuse;
    private int pagerID;
    private Layer pagerLayer;

    /**
     * horizontal apdapter constructor
     * 
     * @param context
     *            a reference to the activity context
     * @param initTimeMillis
     *            calendar start time
     * @param participants
     *            array list of participants
     * @param selectedName
     *            the name of the selected participant
     * @param pagerLayer
     *            layer set on the created fragments
     * @param displayed_days
     *            number of days shown per page
     * @param allDayVisible
     *            whether the all-day area is shown
     */
    public CalendarViewPagerAdapter(Context context, long initTimeMillis, ArrayList<ParticipantData> participants, String selectedName, Layer pagerLayer,
            int displayed_days, boolean allDayVisible) {
        // Fills the injected controller and fragmentManager fields; they are used from the first
        // page onwards.
        RoboGuice.getInjector(context).injectMembers(this);
        this.displayed_days = displayed_days;
        this.allDayVisible = allDayVisible;
        this.initTimeMillis = initTimeMillis;
        this.participants = participants;
        this.selectedName = selectedName;
        this.disableReuse = false;
        this.pagerLayer = pagerLayer;
        // Must come after displayed_days is set, because getCount() divides by it and sizes this
        // array.
        this.fragmentsFlag = new boolean[getCount()];
    }

    /**
     * disable reuse
     */
    public void disableReuse() {
        disableReuse = true;
    }

    @Override
    public int getCount() {
        // Integer division, so 21000 days split into pages of displayed_days days each, e.g. 7
        // days gives 3000 pages. A displayed_days of 0 throws ArithmeticException here, already in
        // the constructor.
        return 21000 / displayed_days;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long time = System.currentTimeMillis();
        logger.d("instantiateItem - position:" + position);

        currentTimeMillis = getTimeMillis(position);
        logger.d("page:" + position + " currentTimeMillis: " + XRMDateFormatter.getDateTimeWithDash(currentTimeMillis));

        // One transaction collects all adds, attaches and removes until finishUpdate commits it
        // once.
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }

        pagerID = container.getId();
        // The tag holds the container id, the position and the page size, so pagers with other ids
        // or day counts never share a fragment. setAllDayVisible, cleanUp and fadeOutAppointments
        // rebuild this exact format and must stay in step with it.
        String fragmentId = "_pagerID" + pagerID + "_" + position + "_" + displayed_days;
        String fragmentName = CalendarFragment.class.getSimpleName() + fragmentId;

        calendarFragment = null;
        // try to retrieve the calendar fragment for the given time intervall (displayed_days)
        if (!disableReuse) {
            calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(fragmentName);
        }

        // if fragement already exists add it
        if (calendarFragment != null) {
            logger.d("Attaching item #" + position + ": f=" + fragmentName);
            // An existing fragment is attached again rather than built anew, so it keeps its
            // state.
            mCurTransaction.attach(calendarFragment);
            fragmentsFlag[position] = true;
        } else {
            calendarFragment = CalendarFragment.newInstance(currentTimeMillis, this.participants, this.selectedName, this.displayed_days, this.allDayVisible);
            calendarFragment.setFragmentTagFromId(fragmentId);
            calendarFragment.setLayer(pagerLayer);
            calendarFragment.removeDarkenerFromLayout();

            mCurTransaction.add(container.getId(), calendarFragment, fragmentName);
            // Marks positions that ever got a new fragment. Flags are never cleared, so later
            // loops still look up pages that were removed and skip them when the lookup returns
            // null.
            fragmentsFlag[position] = true;
        }

        // The listener only hears about the current page. It must be set before that page is
        // instantiated, or this call throws a NullPointerException.
        if (position == currentPage) {
            logger.d("MEMINFO - current page: " + currentPage + "(" + position + ")");
            logger.d("MEMINFO - current page added with time:" + currentTimeMillis);
            onFragmentTimeListener.onFragmentAddedWithTime(currentTimeMillis);
        }
        if (Thread.currentThread().getName().equalsIgnoreCase("main"))
            logger.d("instantiateItem() UI: " + (System.currentTimeMillis() - time) + " ms");

        return calendarFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        logger.d("on destroyItem()");

        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }

        logger.d("Detaching item #" + position + ": f=" + ((CalendarFragment) object).getFragmentTag());
        logger.w("MEMINFO - calendarviewpageradapter destroyItem REMOVE " + position);
        // The fragment is removed, not detached, so a later visit to this position finds it only
        // while it is still in the manager.
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup view) {
        logger.d("finishUpdate");
        if (mCurTransaction != null) {
            // commitAllowingStateLoss avoids an exception when paging after the activity saved its
            // state, at the cost of possibly losing these changes.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    /**
     * The adapter keeps no state of its own: nothing is restored, and saveState returns null.
     */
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
     * Gets the time information depending on the placement unit
     * 
     * @param position
     *            contains the position in the placement unit
     * 
     * @return the output date in milliseconds
     */
    private long getTimeMillis(int position) {
        logger.d("page: initTimeMillis:" + initTimeMillis + " position:" + position);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(initTimeMillis);
        // The middle page maps to initTimeMillis. For example, with 7 days per page the count is
        // 3000 and the middle is 1500, so position 1502 starts 14 days later. Adding to
        // DAY_OF_YEAR rolls over into other years.
        cal.add(Calendar.DAY_OF_YEAR, (position - getCount() / 2) * this.displayed_days);

        return cal.getTimeInMillis();
    }

    /**
     * set the current page
     * 
     * @param currentPage
     *            int current page
     */
    public void setCurrentPage(int currentPage) {
        if (this.currentPage != currentPage)
            this.currentPage = currentPage;
    }

    public void setOnFragmentTimeListener(OnFragmentTimeListener timeListener) {
        this.onFragmentTimeListener = timeListener;
    }

    /**
     * Set the all day visible
     * 
     * @param allDayVisible
     *            visible flag
     */
    public void setAllDayVisible(boolean allDayVisible) {
        this.allDayVisible = allDayVisible;

        // Uses the pagerID of the last instantiated page, and only looks up flagged positions.
        for (int i = 0; i < getCount(); i++) {
            if (fragmentsFlag[i]) {
                String tag = CalendarFragment.class.getSimpleName() + "_pagerID" + pagerID + "_" + i + "_" + displayed_days;
                FragmentBase fragment = (FragmentBase) this.fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    ((CalendarFragment) fragment).setAllDayVisible(allDayVisible);
                }
            }
        }
    }

    /**
     * removes the contained fragements and calls their cleanUp()
     */
    public void cleanUp() {
        for (int i = 0; i < getCount(); i++) {
            if (fragmentsFlag[i]) {
                String tag = CalendarFragment.class.getSimpleName() + "_pagerID" + pagerID + "_" + i + "_" + displayed_days;
                FragmentBase fragment = (FragmentBase) this.fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    try {
                        // Each fragment is removed in its own transaction. A plain commit throws
                        // once state is saved; the catch keeps one failure from stopping the rest
                        // of the loop.
                        this.fragmentManager.beginTransaction().remove(fragment).commit();
                        (fragment).cleanUp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reports the start time of the current page whenever it is instantiated.
     */
    public interface OnFragmentTimeListener {
        void onFragmentAddedWithTime(long timeMillis);
    }

    /**
     * update the appointment focus status for the appointments of the fragment at the given page
     * 
     * @param gguid
     *            global id of appointment to update
     * @param isFadeout
     *            flag if appointment must be faded out
     * @param position
     *            pager position of the fragment to update
     */
    public void fadeOutAppointments(String gguid, boolean isFadeout, int position) {
        String fragmentId = "_pagerID" + pagerID + "_" + position + "_" + displayed_days;
        String fragmentName = CalendarFragment.class.getSimpleName() + fragmentId;

        // The page at position must currently be in the fragment manager; the lookup result is
        // used without a null check.
        calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(fragmentName);
        calendarFragment.fadeOutAppointments(gguid, isFadeout);
    }
}
