package de.fentaro.gwx4.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Single-choice dialog list of code/label items. The item whose code is the current value is
 * shown checked. Clicks are handled by the dialog (its OnItemClickListener).
 */
public class ListDialogListAdapter extends BaseAdapter {

	private ArrayList<ListDialogItem> data;
	private LayoutInflater mInflater;
	protected Context mContext;
	private String selectedCode;

	/**
	 * Lists the possible values of the field of listData, sorted, with its value checked.
	 */
	public ListDialogListAdapter(Context context, Data listData, ListDialogFragment dialog) {
		this(context, listData != null && listData.getField() != null ? listData.getField().getPossibleValues()
				: null, dialog, true);
		this.selectedCode = listData != null ? listData.getValue() : null;
	}

	/**
	 * Lists the given items; sorted only if sort is true, otherwise in the caller's order.
	 */
	public ListDialogListAdapter(Context context, ArrayList<ListDialogItem> items, ListDialogFragment dialog,
			boolean sort) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// a copy, so that sorting leaves the caller's list as it is
		this.data = items == null ? new ArrayList<ListDialogItem>() : new ArrayList<ListDialogItem>(items);
		if (sort) {
			Collections.sort(this.data);
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListDialogItem item = data.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_content_multiple_list_item, null);
		}

		TextView tvHeading = (TextView) convertView.findViewById(R.id.item_heading);
		CheckBox vCheckbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);

		tvHeading.setText(item.getLabel());

		// The checkbox only shows the current value; it must not take the row's click or focus.
		boolean selected = selectedCode != null && selectedCode.equals(item.getCode());
		vCheckbox.setChecked(selected);
		vCheckbox.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		vCheckbox.setClickable(false);
		vCheckbox.setFocusable(false);

		return convertView;
	}
}
