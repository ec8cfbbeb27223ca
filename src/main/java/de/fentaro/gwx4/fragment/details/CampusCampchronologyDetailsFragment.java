/*
 * Shows one campus chronology record as a list of detail rows. onCreateView builds the list,
 * attaches a BaseDetailsAdapter for the form schema and starts one loader. onCreateLoader turns id
 * 19 into a query for the record by its gguid, and processCursor passes that cursor to the adapter
 * and the header. Both callbacks hand any other id to the base class. A loading overlay stays up
 * from onCreateView until the record cursor has been processed.
 */
package de.fentaro.gwx4.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class CampusCampchronologyDetailsFragment extends BaseDetailsFragment {
    private static FileLogger.Logger logger = FileLogger.getLogger(CampusCampchronologyDetailsFragment.class.getSimpleName());

    public static CampusCampchronologyDetailsFragment newInstance(String gguid) {
        // Creates the fragment and hands the record gguid to initFragment before any view exists.
        CampusCampchronologyDetailsFragment newFragment = new CampusCampchronologyDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);
        //init listView
        ListView list = (ListView) v.findViewById(R.id.listDetails);
        // Add view for listview
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        // The footer placeholder adds one more list position after the adapter rows.
        list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}
		mAdapter = new BaseDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
        // The initialized flag stops a view rebuilt on the same instance from starting the loader
        // again. With a loaded form schema the record is queried at once with id 19; otherwise id
        // 16 is started, and the default branches pass it to the base class.
        if (!initialized) {
            int i = (isFormSchemaLoaded()) ? 19 : 16;
            getLoaderManager().initLoader(i, null, this);
            initialized = true;
        }
        // The overlay stays on until processCursor handles loader 19.
        setLoaderWithDarkenerOn(true);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");
        Loader loader;
		switch (id) {
		case 19:
			// The gguid is appended to the content URI and is also bound as the single GGUID
			// selection argument.
			Uri URI = Uri.withAppendedPath(entities.campusCampchronology.getContentUri(), gguid);
			CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, ProviderEntity.GGUID.name + " = ?",
					new String[] { gguid }, null);
			loader = cursorLoader;
			break;
		default:
			loader = super.onCreateLoader(id, args);
			break;
		}
        return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// When beforeProcessCursor returns false, the cursor is not processed at all.
		if (beforeProcessCursor(loaderID, cursor)) {
			switch (loaderID) {
			case 19:
                is_loaded = true;
                logCursorData(cursor);
				getHeaderInfo(cursor);
				mAdapter.setData(cursor);
                // is_loaded was set just above, so on this path the overlay is switched off.
                checkHideLoader();
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
			}
		}
	}

    private void checkHideLoader(){
        if(is_loaded){
            setLoaderWithDarkenerOn(false);
        }
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
		// Drops the adapter's cursor so it is not used after the loader releases it.
		mAdapter.setData(null);
	}

	private void getHeaderInfo(Cursor cursor){
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		// The title changes only when the cursor has a row. On tablets an empty keyword falls back
		// to the unknown_task string before it names the layer, while phones name the layer from
		// getFragmentTitle(); the header then shows the details string.
		if(cursor.moveToFirst()){
			fragmentTitle = CursorUtility.getString(cursor, CampusCampchronology.CACH_KEYWORD.name);
			if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle)) fragmentTitle = getString(R.string.unknown_task);
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			} else {
				if (getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusCampchronology;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// A single details category with the keyword and insert timestamp fields.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.details, Arrays.asList(
						new Field(CampusCampchronology.CACH_KEYWORD.name, 0, true, true),
						new Field(CampusCampchronology.INSERTTIMESTAMP.name, 0, true, true)),
								null))));
	}

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_course;
    }
}
