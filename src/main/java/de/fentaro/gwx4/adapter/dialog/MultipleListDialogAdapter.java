/*
 * Lists ListDialogItem entries with a label and checkbox, and keeps the chosen entries as a set of
 * item codes. In multiselect mode a row click toggles its code and redraws. In single-select mode
 * a click replaces the set with that one code and dismisses the owning dialog, and the caller then
 * reads the result through getSelectedData.
 */
package de.fentaro.gwx4.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.fragment.dialog.MultipleListDialogFragment;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.HashSet;

public class MultipleListDialogAdapter extends BaseAdapter {

	// Logging ===========================================
	private static FileLogger.Logger logger = FileLogger
			.getLogger(MultipleListDialogAdapter.class.getSimpleName());
	// ===================================================

	private ArrayList<ListDialogItem> data;
	private LayoutInflater mInflater;
	protected Context mContext;
	private HashSet<String> selected_data;
	private boolean has_multiselect;
	private MultipleListDialogFragment dialog;

	public MultipleListDialogAdapter(Context context, ArrayList<ListDialogItem> data,
			HashSet<String> selected, boolean has_multiselect, MultipleListDialogFragment dialog) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		this.has_multiselect = has_multiselect;
		this.dialog = dialog;
		this.data = data;
		// The given set is kept by reference, so selections write straight into the caller's set;
		// null starts an empty one.
		this.selected_data = selected == null ? new HashSet<String>() : selected;

	}

	public HashSet<String> getSelectedData() {
		return selected_data;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Builds the id from the position and the item's string form, which is its code: position
		// 3 with code "A" hashes "3_A".
		return (position + "_" + getItem(position)).hashCode();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArrayList<ListDialogItem> dataCopy = data;
		// Polls every 10 ms on the calling thread until the captured list is long enough for the
		// position.
		while (dataCopy.size() <= position) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		final ListDialogItem data = (ListDialogItem) getItem(position);

		if (convertView == null)
			convertView = mInflater.inflate(
					R.layout.dialog_content_multiple_list_item, null);

		TextView tvHeading = (TextView) convertView
				.findViewById(R.id.item_heading);
		CheckBox vCheckbox = (CheckBox) convertView
				.findViewById(R.id.item_checkbox);
		
		if (!has_multiselect)
			vCheckbox.setVisibility(View.INVISIBLE);
		else
			vCheckbox.setVisibility(View.VISIBLE);

		tvHeading.setText(data.getLabel());
		// Checked state comes from the code, not the label, so items that share a code check and
		// uncheck together.
		vCheckbox.setChecked(selected_data.contains(data.getCode()));
		vCheckbox.setClickable(false);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With multiselect, the click toggles the code and redraws so the checkbox
				// follows.
				if (has_multiselect) {
					if (selected_data.contains(data.getCode())) {
						selected_data.remove(data.getCode());
					} else {
						selected_data.add(data.getCode());

					}
					notifyDataSetChanged();
				} else {
					// Single choice: the set ends up with exactly this code, and the dialog closes
					// at once without a redraw.
					selected_data.clear();
					selected_data.add(data.getCode());
					dialog.dismiss();
				}
			}
		});

		return convertView;
	}
}
