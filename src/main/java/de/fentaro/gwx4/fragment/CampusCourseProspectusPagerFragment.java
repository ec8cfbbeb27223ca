/*
 * Shows a two-page ViewPager for one course prospectus entry: page 0 is the structure subfield
 * list, page 1 the event list. Both pages share the pager parameters and the layer. Tab buttons
 * and an underline indicator switch between them. The page chosen in the parameters opens first.
 * Destroying the view removes both page fragments.
 */
package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.viewpagerindicator.UnderlinePageIndicator;

public class CampusCourseProspectusPagerFragment extends FragmentBase {

	/**
	 * Must match the size of the pages array and the two cases in getItem.
	 */
	static final int NUM_ITEMS = 2;

	CourseProspectusPagerAdapter mAdapter;
	ViewPager mPager;

	private static FileLogger.Logger logger = FileLogger.getLogger( CampusCourseProspectusPagerFragment.class
		.getSimpleName( ) );

	private boolean leftFragment;
	private CampusCourseProspectusPagerParameter pagerParameter;

	@Override
	protected NewEntityLayer getNewEntityLayer( TabController tabController, LinkItem linkTo ) {
		return null;
	}

	/**
	 * The parameters and the side are kept in fields, not in the arguments Bundle.
	 */
	public static CampusCourseProspectusPagerFragment newInstance( boolean leftFragment,
		CampusCourseProspectusPagerParameter param ) {
		CampusCourseProspectusPagerFragment newFragment = new CampusCourseProspectusPagerFragment( );
		newFragment.initFragment( );
		newFragment.pagerParameter = param;
		newFragment.leftFragment = leftFragment;

		return newFragment;
	}

	protected void initFragment( ) {
		this.setActive( true );
	}

	/**
	 * Builds both pages up front in the constructor. getItem only returns them.
	 */
	public class CourseProspectusPagerAdapter extends FragmentPagerAdapter {
		FragmentBase[] pages = new FragmentBase[NUM_ITEMS];
		Layer layer;

		public CourseProspectusPagerAdapter( FragmentManager fm, Layer layer, String containerTag ) {
			super( fm );
			this.layer = layer;

			// Both pages start at page 1. Their tags are the container tag plus "_0" or "_1".
			pages[0] = CampusCourseStructureSubfieldListFragment.newInstance( leftFragment, pagerParameter, 1 );
			pages[0].setLayer( this.layer );
			pages[0].setFragmentTagFromId( containerTag + "_0" );

			pages[1] = CampusCourseEventListFragment.newInstance( leftFragment, pagerParameter, 1 );
			pages[1].setLayer( this.layer );
			pages[1].setFragmentTagFromId( containerTag + "_1" );
		}

		@Override
		public int getCount( ) {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem( int position ) {
			FragmentBase base;
			switch( position ) {
				case 0:
					base = pages[0];
					break;
				case 1:
					base = pages[1];
					break;
				default:
					base = null;
			}
			return base;
		}
	}

	@Override
	public void onDestroyView( ) {
		super.onDestroyView( );

		// Removes both page fragments, since they were added through the pager adapter.
		// commitAllowingStateLoss lets this commit even after the state has been saved.
		FragmentManager manager = getFragmentManager( );
		FragmentTransaction trans = manager.beginTransaction( );
		trans.remove( mAdapter.pages[0] );
		trans.remove( mAdapter.pages[1] );
		trans.commitAllowingStateLoss( );

		mPager = null;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = super.onCreateView( inflater, container, savedInstanceState );

		View v = inflater.inflate( R.layout.layout_pager_campus_course_prospectus, container, false );

		if( !isPhone ) {
			TextView tv = ( TextView )v.findViewById( R.id.textFragmentName );
			tv.setText( getFragmentTitle( ) );
		} else {
			v.findViewById( R.id.header ).setVisibility( View.GONE );
		}

		mPager = ( ViewPager )v.findViewById( R.id.pager );
		// FragmentPagerAdapter tags its fragments with the container view id, so each pager needs
		// its own generated id.
		mPager.setId( generateId( ) );
		// A limit of 2 keeps both pages alive while the user switches between them.
		mPager.setOffscreenPageLimit( 2 );
		mAdapter = new CourseProspectusPagerAdapter( getActivity( ).getSupportFragmentManager( ), getLayer( ),
			this.getFragmentTag( ) );
		mPager.setAdapter( mAdapter );

		if( isPhone ) {
			setupPhoneNavigationBar( );
		}

		UnderlinePageIndicator indicator = ( UnderlinePageIndicator )v.findViewById( R.id.underlineIndicator );
		indicator.setFades( false );
		indicator.setViewPager( mPager );

		v.findViewById( R.id.search_cat1 ).setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				mPager.setCurrentItem( 0 );
			}
		} );

		v.findViewById( R.id.search_cat2 ).setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				mPager.setCurrentItem( 1 );
			}
		} );

		// The enum ordinal is the page index. STRUCTURE is 0 and opens pages[0]; EVENT is 1 and
		// opens pages[1].
		mPager.setCurrentItem( pagerParameter.selectedPage.ordinal( ) );

		( ( ViewGroup )view.findViewById( R.id.fragmentContent ) ).addView( v );
		return view;
	}

	@Override
	public String getFragmentTitle( ) {
		// getString needs an attached fragment, so the title is null when detached. Otherwise it
		// is the prospectus string, " - ", then the selected field name.
		return isDetached( ) ? null : getString( R.string.course_prospectus ) + " - " + pagerParameter.selectedFieldName;
	}

	@Override
	public int getTabIconResourceId( ) {
		return R.drawable.app_prospectus;
	}
}
