/*
 * Shows one campus event with its lecturers and appointments, and opens the details of a tapped
 * row. processCursor runs the loaders as a chain: id 19 loads the event, then id 67 loads linked
 * contacts when the event has a predecessor value, then id 1 loads linked appointments. Without a
 * predecessor value the chain goes straight from 19 to 1. Each step hands its cursor to the
 * CampusEventDetailsAdapter, and only the appointment step switches the loading overlay off.
 * leftFragment decides whether a tap replaces the middle panel of the current layer or opens a new
 * layer.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.CampusEventDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.CampusEvent;
import de.fentaro.gwx4.provider.entity.details.CampusLecturer;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class CampusEventDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener {
    private static FileLogger.Logger logger = FileLogger.getLogger(CampusEventDetailsFragment.class.getSimpleName());
	private Gguid eventGguid = null;
    private boolean leftFragment = false; // true if fragment is presented inside the left pane

    public static CampusEventDetailsFragment newInstance(Gguid gguid, boolean leftFragment) {
        CampusEventDetailsFragment newFragment = new CampusEventDetailsFragment();
        // Only the text form of the Gguid is passed on; the click handler later wraps this.gguid
        // in a new Gguid again.
        newFragment.initFragment(gguid.idAsText);
		newFragment.leftFragment = leftFragment;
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
		mAdapter = new CampusEventDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
        // Makes rows clickable; onItemClick routes taps to appointment or lecturer details.
        list.setOnItemClickListener(this);
        if (!initialized) {
            // Without a loaded form schema, id 16 goes to the base class; otherwise the chain
            // starts at the event query 19.
            int i = (isFormSchemaLoaded()) ? 19 : 16;
            getLoaderManager().initLoader(i, null, this);
            initialized = true;
        }
        setLoaderWithDarkenerOn(true);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader;
		switch (id) {
		case 1:
			// Appointments linked to this event, newest start first. The four selection arguments
			// are the event gguid, the event object type, a null and the appointment object type.
			cursorLoader = new CursorLoader(getActivity(), 
					entities.appointmentLinkedTo.getContentUri(),
					null,
					BaseLinkedToEntity.LINKEDTO.name + " = ?",
					new String[]{gguid, entities.campusEvent.getDataObjectType(), null, entities.appointment.getDataObjectType()},
					Appointment.START_DT.name + " DESC");
			break;
		case 19:
			Uri URI = Uri.withAppendedPath(entities.campusEvent.getContentUri(), gguid);
			cursorLoader = new CursorLoader(getActivity(), URI, null, ProviderEntity.GGUID.name + " = ?",
							new String[] { gguid }, null);
			break;
		case 67:
			// Contacts linked to this event, sorted by CHRISTIANNAME ascending, with the contact
			// object type in place of the appointment one.
			cursorLoader = new CursorLoader(getActivity(),
					entities.contactLinkedTo.getContentUri(), null,
                    BaseLinkedToEntity.LINKEDTO.name + " = ?",
                    new String[]{gguid, entities.campusEvent.getDataObjectType(), null, entities.contact.getDataObjectType()},
                    CampusLecturer.CHRISTIANNAME.name + " ASC");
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
			// This is the last link of every chain, so the overlay is switched off here.
			case 1:
                is_loaded = true;
				((CampusEventDetailsAdapter) mAdapter).addAppointmentList(cursor);
				setLoaderWithDarkenerOn(false);
				break;
			case 19:
                is_loaded = true;
				// The adapter gets the event row first. getHeaderInfo then moves the cursor to its
				// first row, and getPredecessorGguidFromCursor reads from that row, so the two
				// calls must stay in this order.
				mAdapter.setData(cursor);
				getHeaderInfo(cursor);
				this.eventGguid = getPredecessorGguidFromCursor(cursor);
                // A predecessor value leads to the lecturer step 67, which itself starts 1;
                // without one the lecturers are skipped.
                if (this.eventGguid != null) {
                    getLoaderManager().initLoader(67, null, this);
                } else {
                    getLoaderManager().initLoader(1, null, this);
                }
				break;
			case 67:
                is_loaded = true;
				((CampusEventDetailsAdapter) mAdapter).addLecturerList(cursor);
				// Appointments are loaded only after the lecturer list has been added.
				getLoaderManager().initLoader(1, null, this);
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
			}
		}
	}
	
	/**
	 * Reads RWEV_PREDECESSOR from the current row and drops its first two characters, so a value
	 * "abc123" gives the Gguid "c123". A null column gives null.
	 */
	private Gguid getPredecessorGguidFromCursor(Cursor cursor) {
		String gguidString = CursorUtility.getString(cursor, CampusEvent.RWEV_PREDECESSOR.name);
        logger.d("gguidString: " + gguidString);
		return (gguidString != null) ? new Gguid(gguidString.substring(2)) : null;
	}
	
	private void getHeaderInfo(Cursor cursor){
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if(cursor.moveToFirst()){
			// The header shows the details string. On tablets the layer is named with
			// RWEV_TITLEGER, while phones rebuild the navigation bar and name the layer from
			// getFragmentTitle().
			fragmentTitle = getString(R.string.details) ;
			if (!isPhone) {
				if (getLayer() != null) {
					getLayer().setLayerName(CursorUtility.getString(cursor, CampusEvent.RWEV_TITLEGER.name));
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
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it is not used after the loader releases it.
		mAdapter.setData(null);
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusEvent;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Six event fields in one details category.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.details, Arrays.asList(
						new Field(CampusEvent.RWEV_TITLEGER.name, 0, false, true),
						new Field(CampusEvent.RWEV_COURSENUMBER.name, 0, false, true),
						new Field(CampusEvent.RWEV_SWS.name, 0, false, true),
						new Field(CampusEvent.RWEV_ECTS.name, 0, false, true),
						new Field(CampusEvent.RWEV_LANGUAGE.name, 0, false, true),
						new Field(CampusEvent.RWEV_DESCRGER.name, 0, false, true)),
								null))));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while the overlay is shown. Positions at or past the adapter count,
		// such as the footer placeholder, have no row data.
		if (hasDarkener()) return;
		if (position >= mAdapter.getCount()) return;
		Data data = (Data) mAdapter.getItem(position);
		// 7: appointment row, 6: lecturer row
		if (data.getDataId() == 7) {
			String appointmentGguid = ((TwoRowsData) data).getGguid();
			// In the left pane the appointment replaces the middle panel and stays highlighted in
			// this list. Otherwise a new layer opens with the appointment details and this event's
			// details.
			if (leftFragment) {
				replaceDetailsFragment(AppointmentDetailsFragment.newInstance(false, appointmentGguid, null, false, null, null, null, null));
				mAdapter.setSelectedGGUID(appointmentGguid);
			} else {
				TabController tabController = getParentTabController();
				LayerBuilder.aNewLayer(tabController, context)
						.with(ObjectType.objectTypeAppointment)
						.with(FragmentFactory.details(new Gguid(appointmentGguid)))
						.with(FragmentFactory.campusEventDetails(new Gguid(this.gguid)))
						.build().create().open();
			}
		} else if (data.getDataId() == 6) {
			String lecturerGguid = ((TwoRowsData) data).getGguid();
			// Same routing as for appointments, but the new layer uses the address object type and
			// is titled with the lecturer string.
			if (leftFragment) {
				replaceDetailsFragment(ContactDetailsFragment.newInstance(lecturerGguid));
				mAdapter.setSelectedGGUID(lecturerGguid);
			} else {
				TabController tabController = getParentTabController();
				LayerBuilder.aNewLayer(tabController, context)
						.with(ObjectType.objectTypeAddress)
						.with(FragmentFactory.details(new Gguid(lecturerGguid)))
						.with(FragmentFactory.campusEventDetails(new Gguid(this.gguid)))
						.name(R.string.lecturer)
						.build().create().open();
			}
		}
	}

	private void replaceDetailsFragment(FragmentBase detailsFragment) {
		TabController tc = getParentTabController();
		Layer layer = getLayer();
		// The tag combines the tab controller's hash code and its current layer position, so hash
		// 4711 at position 2 gives "_tcHash4711_layer2".
		detailsFragment.setFragmentTagFromId("_tcHash" + tc.hashCode() + "_layer" + tc.getCurrentLayerPosition());
		layer.setMiddlePanel(detailsFragment);
		layer.replace(false, true, false);
	}

    @Override
    public int getTabIconResourceId() {
        return R.drawable.objtype_campus_event;
    }
}
