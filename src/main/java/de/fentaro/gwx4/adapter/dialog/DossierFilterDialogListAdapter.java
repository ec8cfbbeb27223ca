/*
 * Backs the dossier filter dialog list. setData supplies the filter entries, getView binds each
 * one to an icon, heading and checkbox, and row clicks edit a map of chosen entries keyed by
 * object type. An empty map stands for "show all", so the show-all entry is drawn checked while
 * nothing else is chosen. Every click redraws through notifyDataSetChanged and marks dataChanged,
 * which the owner can read alongside getSelectedData.
 */
package de.fentaro.gwx4.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.fragment.dialog.DossierFilterSelectFragment;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class DossierFilterDialogListAdapter extends BaseAdapter {

	// Logging ===========================================
	private static FileLogger.Logger logger = FileLogger
			.getLogger(DossierFilterDialogListAdapter.class.getSimpleName());
	// ===================================================

	private ArrayList<DossierFilterData> data;
	private LayoutInflater mInflater;
	protected Context mContext;
	private HashMap<String, DossierFilterData> selected_data;
	private boolean has_multiselect;
	private DossierFilterSelectFragment dialog;
	/**
	 * Boxed flag that the constructor sets to false and any row click sets to true; nothing sets
	 * it back to false.
	 */
	private Boolean dataChanged;

	/**
	 * @return the dataChanged
	 */
	public Boolean getDataChanged() {
		return dataChanged;
	}

	public DossierFilterDialogListAdapter(Context context,
			HashMap<String, DossierFilterData> selected, boolean has_multiselect, DossierFilterSelectFragment dialog) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		this.has_multiselect = has_multiselect;
		this.dialog = dialog;
		// The caller's map is kept by reference, not copied, so row clicks change it directly;
		// null becomes a new empty map, which means show all.
		this.selected_data = selected == null ? new HashMap<String, DossierFilterData>() : selected;
		
		/* 
		 * Becomes true once the user changes the selection by clicking an item.
		 */
		this.dataChanged = false;

	}

	public void setData(ArrayList<DossierFilterData> data) {
		this.data = data;

		notifyDataSetChanged();
	}

	public HashMap<String, DossierFilterData> getSelectedData() {
		return selected_data;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The entry's icon resource id serves as the row id, so entries that share an icon share
		// an id.
		return data.get(position).getIconResId();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArrayList<DossierFilterData> dataCopy = data;
		// Polls every 10 ms on the calling thread until the list captured above holds the
		// requested position.
		while (dataCopy.size() <= position) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		final DossierFilterData data = dataCopy.get(position);

		// A recycled row is reused when the list offers one; the item layout is inflated only
		// otherwise.
		if (convertView == null)
			convertView = mInflater.inflate(
					R.layout.dialog_content_dossier_item, null);

		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.item_icon);
		ivIcon.setVisibility(View.VISIBLE);
		ivIcon.setImageResource(data.getIconResId());

		TextView tvHeading = (TextView) convertView
				.findViewById(R.id.item_heading);
		CheckBox vCheckbox = (CheckBox) convertView
				.findViewById(R.id.item_checkbox);
		
		// has_multiselect only hides or shows the checkbox; the click handler below toggles
		// entries in either mode.
		if (!has_multiselect)
			vCheckbox.setVisibility(View.INVISIBLE);
		else
			vCheckbox.setVisibility(View.VISIBLE);

		tvHeading.setText(data.getHeading());

		// Example: with an empty map, only the show-all row is checked; once the map holds one
		// object type, only the row with that type is checked.
		vCheckbox.setChecked((selected_data.containsKey(data.getObjtype()))
				|| (selected_data.isEmpty() && data.getObjtype().equals(DossierCursorAdapter.OBJECT_TYPE_SHOW_ALL)));

		// The checkbox ignores touches so that the row's listener owns every toggle.
		vCheckbox.setClickable(false);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataChanged = true;
				
				// Choosing show all empties the map, and the redraw then unchecks every other
				// entry.
				if(data.getObjtype().equals(DossierCursorAdapter.OBJECT_TYPE_SHOW_ALL)) {
					// List is empty, means show all
					selected_data.clear();
					notifyDataSetChanged();
				} else {
					// Other entries toggle by object type, so a second click on the same row
					// removes it again.
					if (selected_data.containsKey(data.getObjtype())) {
						selected_data.remove(data.getObjtype());
					} else {
						selected_data.put(data.getObjtype(), data);

					}
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}
}
