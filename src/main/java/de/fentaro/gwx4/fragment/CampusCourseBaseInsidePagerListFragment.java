/*
 * Base for the two list pages inside the course prospectus pager. On top of the parent's state it
 * keeps the parent record's GGUID and field name. It also hides the list header. The static
 * initFragment writes the argument keys that this class and CampusCourseBaseListFragment.onCreate
 * read back.
 */
package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;

public abstract class CampusCourseBaseInsidePagerListFragment extends CampusCourseBaseListFragment {
	protected static final String ENTRY_PARENT_GGUID = "parent_gguid";
	protected static final String ENTRY_PARENT_FIELD_NAME = "parent_field_name";
	protected String parentGGUID;
	protected String parentFieldName;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// The parent onCreate has already set the logger that getBundleForCreate uses. If both
		// arguments and saved state exist, the arguments win.
		Bundle bundle = this.getBundleForCreate( savedInstanceState );
		if( bundle != null ) {
			this.parentGGUID = bundle.getString( ENTRY_PARENT_GGUID );
			this.parentFieldName = bundle.getString( ENTRY_PARENT_FIELD_NAME );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// Only the parent GGUID is written here. The field name is read back only when it comes
		// from the arguments.
		outState.putString( ENTRY_PARENT_GGUID, this.parentGGUID );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = super.onCreateView( inflater, container, savedInstanceState );

		// INVISIBLE hides the header but keeps its space in the layout, unlike the GONE that the
		// parent uses on phones.
		view.findViewById( R.id.header ).setVisibility( View.INVISIBLE );

		return view;
	}

	/**
	 * Fills the arguments Bundle and activates the fragment. The key strings must match the ones
	 * read in CampusCourseBaseListFragment.onCreate.
	 */
	protected static void initFragment( CampusCourseBaseInsidePagerListFragment newFragment, boolean leftFragment,
		CampusCourseProspectusPagerParameter parameters, int visiblePage ) {

		Bundle args = new Bundle();

		args.putBoolean( "left_fragment", leftFragment );

		// A null part of the parameters adds no key, so the matching getString in onCreate returns
		// null.
		if( parameters.selectedGguid != null ) {
			args.putString( "selected_gguid", parameters.selectedGguid.idAsText );
		}
		if( parameters.parentGguid != null ) {
			args.putString( ENTRY_PARENT_GGUID, parameters.parentGguid.idAsText );
		}
		if( parameters.selectedFieldName != null ) {
			args.putString( ENTRY_PARENT_FIELD_NAME, parameters.selectedFieldName );
		}
		args.putBoolean( "left_fragment", leftFragment );
		args.putInt( "visible_page", visiblePage );
		newFragment.setArguments( args );
		newFragment.setActive( true );
	}
}
