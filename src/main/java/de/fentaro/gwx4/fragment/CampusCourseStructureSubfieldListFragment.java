/*
 * Lists the subfields below a parent entry of the course-prospectus structure. It loads rows whose
 * selection args name parentGGUID and the "Subfield" level, sorted by keyword. Each tap leads
 * either to a subfield layer or to a pager fragment. The row's decisionFlag decides whether that
 * target opens on the EVENT page or the STRUCTURE page.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.category.CampusCourseStructureCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.other.CampusCourseProspectusLayerParameter;
import de.fentaro.gwx4.layer.other.CampusCourseProspectusSubfieldLayer;
import de.fentaro.gwx4.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx4.util.FileLogger;

public class CampusCourseStructureSubfieldListFragment extends CampusCourseBaseInsidePagerListFragment {

	@Override
	protected FileLogger.Logger getLogger() {
		return FileLogger.getLogger(CampusCourseStructureSubfieldListFragment.class.getSimpleName());
	}

	@Override
	protected CategoryCursorAdapter getAdapter() {
		return new CampusCourseStructureCursorAdapter(null, getActivity(), null);
	}

	public static CampusCourseStructureSubfieldListFragment newInstance(boolean leftFragment, CampusCourseProspectusPagerParameter parameters,
			int visiblePage) {
		CampusCourseStructureSubfieldListFragment newFragment = new CampusCourseStructureSubfieldListFragment();
		// The superclass's static initFragment receives the new instance together with the side
		// flag, the pager parameters and the page.
		initFragment(newFragment, leftFragment, parameters, visiblePage);
		return newFragment;
	}

	@Override
	protected Layer onClickCreateLayer(BaseListViewHolder holder) {
		// The layer parameter carries the parent GGUID, the selected GGUID, the parent's field
		// name and the row name. A flagged row opens on EVENT and any other row on STRUCTURE.
		return new CampusCourseProspectusSubfieldLayer(getParentTabController(), context, new CampusCourseProspectusLayerParameter(new Gguid(
				parentGGUID), new Gguid(selectedGGUID), parentFieldName, holder.name,
				holder.decisionFlag ? CampusCourseProspectusPagerParameter.SelectedPage.EVENT : CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE));
	}

	@Override
	protected FragmentBase onClickCreateFragment(BaseListViewHolder holder) {
		// Unlike the layer parameter, the pager parameter carries only the selected GGUID and
		// passes null in its second slot.
		CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(new Gguid(selectedGGUID), null,
				holder.decisionFlag ? CampusCourseProspectusPagerParameter.SelectedPage.EVENT : CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE, holder.name);
		return CampusCourseProspectusPagerFragment.newInstance(false, pagerParameter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		// Live query by parent and page, for example {parentGGUID, "3", "Subfield"} for page 3.
		// The cache query under id 108 drops the page and keeps the same keyword sort.
		case 18:
			cursorLoader = new CursorLoader(getActivity(), entities.campusCourseStructure.getContentUri(), null, null, new String[] {
					parentGGUID, "" + visiblePage, "Subfield" }, CampusCourseStructure.KEYWORD.name);
			break;
		case 108:
			cursorLoader = new CursorLoader(getActivity(), entities.campusCourseStructure.getContentUriCache(), null, null, new String[] {
					parentGGUID, "Subfield" }, CampusCourseStructure.KEYWORD.name);
			break;
		}
		// An unknown loader id yields null.
		return cursorLoader;
	}
}
