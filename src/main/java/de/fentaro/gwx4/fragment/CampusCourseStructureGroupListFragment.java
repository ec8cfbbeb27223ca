/*
 * Shows the group level of the course-prospectus structure as a list. It loads rows for the
 * "_campus" root with the "Group" level and sorts them by keyword. Loader 18 queries the live
 * content URI for the current page, while loader 108 reads the cache URI without a page. A tapped
 * row opens either a CampusCourseProspectusGroupLayer or a pager fragment set to the structure
 * page, and both are built from selectedGGUID and the row's name.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.category.CampusCourseStructureCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.other.CampusCourseProspectusGroupLayer;
import de.fentaro.gwx4.layer.other.CampusPagedListLayerParameter;
import de.fentaro.gwx4.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx4.util.FileLogger;

public class CampusCourseStructureGroupListFragment extends CampusCourseBaseListFragment {
	@Override
	protected FileLogger.Logger getLogger() {
		return FileLogger.getLogger(CampusCourseStructureGroupListFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// On phones the title goes into the navigation bar. On other devices it is written into
		// the textFragmentName view of the view built by the superclass.
		if (isPhone)
			setupPhoneNavigationBar();
		else {
			TextView tv = (TextView) view.findViewById(R.id.textFragmentName);
			tv.setText(getFragmentTitle());
		}

		return view;
	}

	@Override
	protected CategoryCursorAdapter getAdapter() {
		return new CampusCourseStructureCursorAdapter(null, getActivity(), null);
	}

	/**
	 * The GGUID is stored only when it is non-null, so a null leaves the key absent instead of
	 * mapping it to null. The fragment is marked active before it is handed out.
	 */
	public static CampusCourseStructureGroupListFragment newInstance(boolean leftFragment, String selectedGGUID, int visiblePage) {
		CampusCourseStructureGroupListFragment newFragment = new CampusCourseStructureGroupListFragment();

		Bundle args = new Bundle();
		args.putBoolean("left_fragment", leftFragment);
		if (selectedGGUID != null)
			args.putString("selected_gguid", selectedGGUID);
		args.putBoolean("left_fragment", leftFragment);
		args.putInt("visible_page", visiblePage);

		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public String getFragmentTitle() {
		// Returns null while the fragment is detached, instead of reading the string resource.
		return !isDetached() ? getString(R.string.course_prospectus) : null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		// Live query with a null selection. The selection args carry the root marker, the page
		// number as text and the level name, so page 2 gives {"_campus", "2", "Group"}.
		case 18:
			cursorLoader = new CursorLoader(getActivity(), entities.campusCourseStructure.getContentUri(), null, null, new String[] {
					"_campus", "" + visiblePage, "Group" }, CampusCourseStructure.KEYWORD.name);
			break;
		// Cache query with the same args minus the page number, so its result does not depend on
		// visiblePage.
		case 108:
			cursorLoader = new CursorLoader(getActivity(), entities.campusCourseStructure.getContentUriCache(), null, null, new String[] {
					"_campus", "Group" }, CampusCourseStructure.KEYWORD.name);
			break;
		}
		return cursorLoader;
	}

	@Override
	protected Layer onClickCreateLayer(BaseListViewHolder holder) {
		return new CampusCourseProspectusGroupLayer(getParentTabController(), context, new CampusPagedListLayerParameter(new Gguid(
				selectedGGUID), visiblePage), holder.name);
	}
	
	@Override	
	protected FragmentBase onClickCreateFragment(BaseListViewHolder holder) {		
		// The pager opens on its STRUCTURE page under the row name. The second constructor
		// argument is passed as null.
		CampusCourseProspectusPagerParameter pagerParam = new CampusCourseProspectusPagerParameter(new Gguid(selectedGGUID), null, CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE, holder.name);				
		return CampusCourseProspectusPagerFragment.newInstance(false, pagerParam);
	}
}
