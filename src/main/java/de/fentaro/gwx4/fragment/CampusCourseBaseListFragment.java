/*
 * Base for lazily paged campus lists that load through two cursor loaders. onCreate restores the
 * side, the selection and the page. onCreateView inflates the list and starts one loader.
 * processCursor feeds each result into the adapter and sets the loaded, empty and error states.
 * requestPageLoad restarts the paged loader when the adapter asks for more rows. On a click, the
 * list either fills the middle panel of the current layer or opens a new layer. Subclasses provide
 * the adapter, the logger, the loader queries and the click targets.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public abstract class CampusCourseBaseListFragment extends FragmentBase implements AdapterView.OnItemClickListener,
	LazyLoaderListener {
	/**
	 * Static, so all instances of every subclass share one logger. The onCreate that ran last
	 * decides which logger is used.
	 */
	protected static FileLogger.Logger logger;
	protected CategoryCursorAdapter adapter;
	protected boolean initialized;
	protected boolean leftFragment;
	protected boolean newPageRequested;
	protected int visiblePage = 1;
	protected String selectedGGUID;
	protected ListView list;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		logger = getLogger( );
		this.initialized = false;

		Bundle bundle = this.getBundleForCreate( savedInstanceState );

		if( bundle != null ) {
			this.leftFragment = bundle.getBoolean( "left_fragment", false );
			this.selectedGGUID = bundle.getString( "selected_gguid" );
			this.visiblePage = bundle.getInt( "visible_page" );
		}
	}

	/**
	 * Returns the arguments whenever they are set, otherwise the saved state, otherwise null. The
	 * logger must already be assigned before this is called.
	 */
	protected Bundle getBundleForCreate( Bundle savedInstanceState ) {
		Bundle bundle = null;

		if( savedInstanceState != null ) {
			logger.d( "Recovering saved instance state" );
			bundle = savedInstanceState;
		}
		if( getArguments( ) != null ) {
			logger.d( "Processing arguments" );
			bundle = getArguments( );
		}

		return bundle;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		outState.putBoolean( "left_fragment", leftFragment );
		outState.putString( "selected_gguid", this.selectedGGUID );
		outState.putInt( "visible_page", visiblePage );

	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = super.onCreateView( inflater, container, savedInstanceState );

		logger.d( "onCreateView" );
		if( savedInstanceState != null ) {
			logger.d( "Saved instance state is not null" );
		}

		// The left, narrow column and the right, wide column each use their own layout.
		View v = inflater.inflate( leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container,
			false );
		removeDarkenerFrom( v );

		if( isPhone ) {
			v.findViewById( R.id.header ).setVisibility( View.GONE );
		}

		list = ( ListView )v.findViewById( R.id.list );
		list.setOnItemClickListener( this );

		adapter = this.getAdapter( );
		adapter.setLazyLoaderListener( this );
		adapter.setSelectedGGUID( selectedGGUID );
		list.setAdapter( adapter );
		list.setVisibility( View.VISIBLE );

		// Because initialized is reset in onCreate, a loader starts only once per created
		// instance, even if the view is rebuilt.
		if( !initialized ) {
			// Loader 108 is the cache query in CampusCourseEventListFragment, and it runs without
			// the darkener. Loader 18 is the paged query that uses visiblePage.
			if( leftFragment || recreatedFromLayer ) {
				// if fragment was recreated from layer do immediate cache
				// loading
				getLoaderManager( ).initLoader( 108, null, this );
			} else {
				getLoaderManager( ).initLoader( 18, null, this );
				setLoaderWithDarkenerOn( true );
			}
			initialized = true;
		}

		( ( ViewGroup )view.findViewById( R.id.fragmentContent ) ).addView( v );

		return view;
	}

	/**
	 * Called once per onCreateView. The result replaces the previous adapter.
	 */
	protected abstract CategoryCursorAdapter getAdapter( );

	@Override
	protected NewEntityLayer getNewEntityLayer( TabController tabController, LinkItem linkTo ) {
		// These lists offer no new-entity action, so any call throws Defect.
		throw new Defect( );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor cursor ) {
		handleLoadFinished( loader, cursor );
	}

	@Override
	protected void processCursor( int loaderID, Cursor cursor ) {
		if( cursor != null && !checkError( cursor ) ) {
			setConnectionError( false );
			setLoaderWithDarkenerOn( false );
			int count = cursor.getCount( );
			logger.d( "onLoadFinished Id:" + loaderID + " cursor row count:" + count );

			// For paged loads, the row count goes to the adapter only after requestPageLoad set
			// newPageRequested. For example, requestPageLoad(3) sets the flag and restarts loader
			// 18. When that load finishes, its count is checked and the flag is cleared.
			if( loaderID == 18 && !adapter.isLoaded( ) ) {
				if( newPageRequested ) {
					adapter.checkAndSetIfLoaded( count );
					newPageRequested = false;
				}
				setNoDataFound( count == 0 );
			}

			// Cache loads always pass their count to the adapter until it reports loaded.
			if( loaderID == 108 && !adapter.isLoaded( ) ) {
				adapter.checkAndSetIfLoaded( count );
			}

			logCursorData( cursor );
			// The loader owns the cursor. swapCursor returns the old cursor without closing it.
			adapter.swapCursor( cursor );
		} else {
			// A null cursor or an error hides the darkener and shows the connection error state.
			logger.e( "onLoadFinished() - cursor is null or error occured!" );
			setConnectionError( true );
			setLoaderWithDarkenerOn( false );
		}
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader ) {
		logger.d( "onLoaderReset" );
		// Drops the adapter's cursor reference so the adapter does not use a cursor the loader is
		// about to release.
		adapter.swapCursor( null );
	}

	@Override
	public boolean requestPageLoad( LazyLoaderCursorAdapter src, int page ) {
		logger.d( "Loading page " + page + " ..." );
		// visiblePage must be set before the restart, because onCreateLoader reads it to build the
		// query.
		newPageRequested = true;
		visiblePage = page;
		getLoaderManager( ).restartLoader( 18, null, this );
		setLoaderOn( true );

		return true;
	}

	@Override
	public void refresh( ) {
		// Restarts only the paged loader. The cache loader is left alone.
		getLoaderManager( ).restartLoader( 18, null, this );
		adapter.notifyDataSetChanged( );
		setLoaderWithDarkenerOn( true );
	}

	@Override
	public void onDestroyView( ) {
		super.onDestroyView( );

		logger.d( "onDestroyView() - " + getFragmentTag( ) );

		// Do not forget to lose the references!
		list = null;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Takes the controller's event lock so that only one click is handled at a time. The
		// inactive path, the missing controller path and the normal path all free it.
		if( !controller.getEventLock( 2 ) )
			return;

		if( !this.active ) {
			logger.e( "onItemClick - event not handled because the fragment is not active" );
			controller.freeEventLock( );
			return;
		}

		logger.d( "onItemClick" );

		TabController tc = getParentTabController( );
		if( tc == null ) {
			controller.freeEventLock( );
			return;
		}

		controller.hideKeyboard( );

		FragmentBase middleFragment;
		// The adapter stores a BaseListViewHolder as each row's tag.
		BaseListViewHolder holder = ( BaseListViewHolder )view.getTag( );

		// Subclasses read selectedGGUID in onClickCreateFragment and onClickCreateLayer, so it has
		// to be set before either is called.
		this.selectedGGUID = holder.gguid.idAsText( );
		adapter.setSelectedGGUID( selectedGGUID );

		Layer layer;
		// The left list replaces the middle panel of the top layer. The tag combines the
		// controller's hash and the layer position. The right list opens a new layer instead and
		// clears its own selection.
		if( leftFragment ) {
			layer = tc.getTopLayer( );
			middleFragment = onClickCreateFragment( holder );
			middleFragment.setFragmentTagFromId( "_tcHash" + tc.hashCode( ) + "_layer" + tc.getCurrentLayerPosition( ) );
			layer.setMiddlePanel( middleFragment );
			layer.replace( false, true, false );
		} else {
			Layer newLayer = onClickCreateLayer( holder );
			layer = newLayer.create( );
			layer.open( );
			adapter.setSelectedGGUID( null );
			selectedGGUID = null;
		}
		logger.d( "ccc - holder: " + holder.name );
		// Names the layer after the clicked row, whichever branch ran.
		layer.setLayerName( holder.name );

		controller.freeEventLock( );
	}

	protected abstract FileLogger.Logger getLogger( );

	protected abstract FragmentBase onClickCreateFragment( BaseListViewHolder holder );

	protected abstract Layer onClickCreateLayer( BaseListViewHolder holder );
}
