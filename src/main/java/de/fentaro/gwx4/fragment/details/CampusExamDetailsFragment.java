/*
 * Shows one campus exam record and, when the record names an event, the lecturers for that event.
 * A missing form schema is filled here from a JSON object built from string resources, so loading
 * always starts with the exam query 19. Its result goes into a CampusExamDetailsAdapter, which
 * then supplies the event gguid that the lecturer query 67 needs. The loading overlay goes off
 * after 67, or right after 19 when there is no event.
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
import de.fentaro.gwx4.adapter.typed.details.CampusExamDetailsAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CampusExamDetailsFragment extends BaseDetailsFragment {
    private static FileLogger.Logger logger = FileLogger.getLogger(CampusExamDetailsFragment.class.getSimpleName());

    public static CampusExamDetailsFragment newInstance(Gguid gguid) {
        CampusExamDetailsFragment newFragment = new CampusExamDetailsFragment();
        newFragment.initFragment(gguid.idAsText);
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
        list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}
		mAdapter = new CampusExamDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
        // Runs once per instance, so a rebuilt view neither loads the schema nor starts the loader
        // again.
        if (!initialized) {
            if (!isFormSchemaLoaded()) {
                // the schema is built locally instead of being loaded
                getFormSchema().load(getSchemaJson());
            }
            getLoaderManager().initLoader(19, null, this);
            initialized = true;
        }
        setLoaderWithDarkenerOn(true);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");
		CursorLoader cursorLoader;
		switch (id) {
		case 19:
			Uri URI = Uri.withAppendedPath(entities.campusExam.getContentUri(), gguid);
			cursorLoader = new CursorLoader(getActivity(), URI, null, ProviderEntity.GGUID.name + " = ?",
					new String[] { gguid }, null);
			break;
		case 67:
			// The event gguid comes from the adapter, so this loader only works after loader 19's
			// cursor has reached it. The query binds that gguid as its only argument, with no
			// selection, and sorts by SERVER_SORT_ORDER.
			Gguid eventGguid = ((CampusExamDetailsAdapter) mAdapter).getEventGguid();
			cursorLoader = new CursorLoader(getActivity(),
					entities.campusLecturer.getContentUri(),
					null,
					null,
                    new String[]{eventGguid.idAsText},
					CampusExam.SERVER_SORT_ORDER.name);
			break;
		default:
			return super.onCreateLoader(id, args);
		}
        return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		if (beforeProcessCursor(loaderID, cursor)) {
			switch (loaderID) {
			case 19:
                is_loaded = true;
				logCursorData(cursor);
				getHeaderInfo(cursor);
				// setData must come before getEventGguid, which reads from the data just given to
				// the adapter.
				mAdapter.setData(cursor);
				Gguid eventGguid = ((CampusExamDetailsAdapter) mAdapter).getEventGguid();
				// Without an event there is nothing else to load, so the overlay goes off here.
				if (eventGguid != null) {
					getLoaderManager().initLoader(67, null, this);
				} else {
                    setLoaderWithDarkenerOn(false);
				}
				break;
			case 67:
                is_loaded = true;
				((CampusExamDetailsAdapter) mAdapter).addLecturerList(cursor);
                setLoaderWithDarkenerOn(false);
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
		mAdapter.setData(null);
	}

	private void getHeaderInfo(Cursor cursor){
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if(cursor.moveToFirst()){
			// The title joins id and name, so "M1" and "Algebra" give "M1 - Algebra". Tablets name
			// the layer with the name alone.
			fragmentTitle = CursorUtility.getString(cursor, CampusExam.CABR_ID.name) + " - " +
					CursorUtility.getString(cursor, CampusExam.CABR_NAME.name);
			if (!isPhone) {
				if (getLayer() != null) {
					getLayer().setLayerName(CursorUtility.getString(cursor, CampusExam.CABR_NAME.name));
				}
			} else {
				setupPhoneNavigationBar();
				if (getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}
			mainText.setText(fragmentTitle);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusExam;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// The details category lists id, name, STATUS and MODULE, and a second category holds
		// CREDITS_STATUS.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(
                Arrays.asList(new FieldCategory(R.string.details, Arrays.asList(
                        new Field(CampusExam.CABR_ID.name, 0, false, true),
                        new Field(CampusExam.CABR_NAME.name, 0, false, true),
                        new Field("STATUS", 0, false, true),
                        new Field("MODULE", 0, false, true)
                ), null), new FieldCategory(R.string.module_field_name_credits,
                Arrays.asList(new Field("CREDITS_STATUS", 0, false, true)), null)))
        );
	}

    private JSONObject getSchemaJson() {
        JSONObject object;
        try {
            // org.json accepts the single-quoted keys and values. The display names come from
            // string resources and cover the four fields of the details category.
            object = new JSONObject("{'name': 'EXAM', 'properties': { " +
                    "'fields' : {" +
                    "'CABR_ID' : {'displayname': '" + getString(R.string.module_field_name_id) + "'}, " +
                    "'CABR_NAME' : {'displayname': '" + getString(R.string.module_field_name_title) + "'}, " +
                    "'STATUS' : {'displayname': '" + getString(R.string.module_field_name_status) + "'}, " +
                    "'MODULE' : {'displayname': '" + getString(R.string.module) + "'}" +
                    "}}}");
        } catch (JSONException e) {
            // On a JSONException the error is logged, and null is returned to FormSchema.load.
            logger.e("", e);
            object = null;
        }
        return object;
    }

    @Override
    public String getFragmentTitle() {
        // Returns null once the fragment is detached; otherwise returns the title set in
        // getHeaderInfo.
        return isDetached() ? null : fragmentTitle;
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }
}
