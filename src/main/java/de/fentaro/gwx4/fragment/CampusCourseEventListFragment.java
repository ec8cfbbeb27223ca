package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.CampusEventCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.other.CampusCourseProspectusEventDetailsLayer;
import de.fentaro.gwx4.layer.other.CampusCourseProspectusLayerParameter;
import de.fentaro.gwx4.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx4.util.FileLogger;

/**
 * Lists the events of the parent course record inside the prospectus pager. Clicking an event
 * opens its details, as a middle panel or as a new layer.
 */
public class CampusCourseEventListFragment extends CampusCourseBaseInsidePagerListFragment {
	@Override
	protected FileLogger.Logger getLogger( ) {
		return FileLogger.getLogger( CampusCourseEventListFragment.class.getSimpleName( ) );
	}

	@Override
	protected CategoryCursorAdapter getAdapter( ) {
		return new CampusEventCursorAdapter( null, getActivity( ), null );
	}

	public static CampusCourseEventListFragment newInstance( boolean leftFragment,
		CampusCourseProspectusPagerParameter parameters, int visiblePage ) {

		CampusCourseEventListFragment newFragment = new CampusCourseEventListFragment( );
		CampusCourseBaseInsidePagerListFragment.initFragment( newFragment, leftFragment, parameters, visiblePage );
		return newFragment;
	}

	@Override
	protected Layer onClickCreateLayer( BaseListViewHolder holder ) {
		// Both GGUIDs are taken from fields. selectedGGUID has just been set by the base
		// onItemClick.
		return new CampusCourseProspectusEventDetailsLayer( getParentTabController( ), context,
			new CampusCourseProspectusLayerParameter( new Gguid( this.parentGGUID ), new Gguid( this.selectedGGUID ),
				this.parentFieldName, holder.name, CampusCourseProspectusPagerParameter.SelectedPage.EVENT ) );
	}

	@Override
	protected FragmentBase onClickCreateFragment( BaseListViewHolder holder ) {
		// false is passed to CampusEventDetailsFragment unchanged.
		return CampusEventDetailsFragment.newInstance( new Gguid( this.selectedGGUID ), false );
	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
		CursorLoader cursorLoader = null;

		// Loader 18 queries the paged URI with selection arguments "_campus", the visible page and
		// the parent GGUID. Loader 108 queries the cache URI without a page. Both sort by the
		// server sort order column. Any other id returns null.
		switch( id ) {
			case 18:
				cursorLoader = new CursorLoader( getActivity( ), entities.campusEvent.getContentUri( ), null, null,
					new String[] { "_campus", String.valueOf( visiblePage ),
						this.parentGGUID }, CampusCourseStructure.SERVER_SORT_ORDER.name );
				break;

			case 108:
				cursorLoader = new CursorLoader( getActivity( ), entities.campusEvent.getContentUriCache( ), null,
					null, new String[] { "_campus", this.parentGGUID },
					CampusCourseStructure.SERVER_SORT_ORDER.name );
				break;
		}
		return cursorLoader;
	}
}
