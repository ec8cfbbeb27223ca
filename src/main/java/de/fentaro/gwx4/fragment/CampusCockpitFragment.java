/*
 * Campus version of the cockpit that adds a block of campus studies to the base cockpit list.
 * onCreateView swaps in a CampusCockpitAdapter as mAdapter, and onViewCreated attaches it to the
 * list after the base view setup. Loader results come in through processCursor. Only after the
 * base data from loader 10 or 105 has been processed does it start loader 65, whose studies cursor
 * is appended to the adapter. Taps on button rows open the module list or a study layer; other
 * rows go to the base handling unless their data id is 3.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.typed.CampusCockpitAdapter;
import de.fentaro.gwx4.layer.CampusStudyLayer;

public class CampusCockpitFragment extends CockpitFragment {

	private CampusCockpitAdapter mCampusAdapter;

	public static CampusCockpitFragment newInstance(boolean leftFragment, long initTimeMillis,
			String selectedGGUID, int position) {

		CampusCockpitFragment newFragment = new CampusCockpitFragment();
		setNewInstancedata(leftFragment, initTimeMillis, selectedGGUID, position, newFragment);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mCampusAdapter = new CampusCockpitAdapter(getActivity(), null);
		// Both fields point to the same adapter, so base code that uses mAdapter works on the
		// campus adapter.
		mAdapter = mCampusAdapter;

		mCampusAdapter.setHasTitle(true);
		mCampusAdapter.setShowInOneBlock(true);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list.setAdapter(mCampusAdapter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

		Loader<Cursor> loader;

		switch (id) {
		case 65:
			Uri URI = entities.campusStudies.getContentUri();
			// Queries all campus studies with an empty selection-argument array and no sort order.
			loader = new CursorLoader(getActivity(), URI, null, null, new String[0], null);
			break;
		default:
			// Any other id is created by the base cockpit.
			loader = super.onCreateLoader(id, arg1);

		}

		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// Results from loader ids other than 10, 105 and 65 are ignored here.
		switch (loaderID) {
		case 10:
		case 105:
			super.processCursor(loaderID, cursor);
			// initLoader reuses loader 65 once it exists, so repeated base loads do not create
			// further study loaders.
			initStudyLoader();
			break;
		case 65:
			setStudyData(cursor);
			break;
		default:
		}
	}

	private void setStudyData(Cursor studiesCursor) {
		// Null, error and empty cursors return early, so the no-data call below only runs with
		// rows and always passes false.
		if (studiesCursor == null || checkError(studiesCursor) || studiesCursor.getCount() == 0)
			return;
		setNoDataFound(studiesCursor.getCount() == 0);
		mCampusAdapter.addStudiesData(studiesCursor);
	}

	private void initStudyLoader() {
		getLoaderManager().initLoader(65, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mCampusAdapter.isButton((Data) view.getTag())) {
			// On a tablet the left fragment shows the module list in the middle panel; otherwise a
			// new study layer is opened on the parent tab.
			if (!isPhone && leftFragment) {
				FragmentBase newRightFragment = CampusModuleListFragment.newInstance(false);
				layer.setMiddlePanel(newRightFragment);
				layer.replace(false, true, false);
			} else {
				CampusStudyLayer layer = new CampusStudyLayer(getParentTabController(), context);
				layer.create().open();
			}
		} else {
			// Rows whose data id is 3 are not passed to the base click handling.
			if (((Data) view.getTag()).getDataId() != 3) {
				super.onItemClick(parent, view, position, id);
			}
		}
	}

}
