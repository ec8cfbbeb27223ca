/*
 * Shows a JSON array of contact records as a dialog list, one heading row per record. setData
 * swaps the array and refreshes the list, getCount and getItem read the array directly, and
 * getView builds each row's text from name fields in the record's "fields" object. The contact's
 * gguid is stored as the heading view's tag, so code holding the row can read it back from there.
 * One shared enabled flag switches every row at once.
 */
package de.fentaro.gwx4.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.fragment.dialog.ContactSelectDialogFragment;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactDialogListAdapter extends BaseAdapter {

	private static FileLogger.Logger logger = FileLogger
			.getLogger(SelectContactDialogListAdapter.class.getSimpleName());

	private JSONArray data;
	public String searchExp;

	/**
	 * Applies to all positions alike, because isEnabled ignores the position it is given.
	 */
	private boolean enabled = true;

	private LayoutInflater mInflater;
	protected Context mContext;
	private ContactSelectDialogFragment dialog;

	public SelectContactDialogListAdapter(Context context, String searchExp,
			ContactSelectDialogFragment dialog) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.dialog = dialog;
	}

	public void setData(JSONArray data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Stays null when no array is set or when the element at position cannot be read.
		Object o = null;
		try {
			if (data != null) {
				o = data.get(position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id cannot tell rows apart.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		View mView = convertView;
		// A recycled row is reused as it is; only a new one is inflated, and with no parent it
		// gets no layout params from the list.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.dialog_content_template_item,
					null);
		}

		TextView tvHeading = (TextView) mView.findViewById(R.id.item_heading);
		String keyword = null;
		String gguid = null;
		String compname = null;
		String forname = null;
		// Each field is read in its own try block, so a record missing one key still shows the
		// others; getString throws for a missing key and that part stays null.
		try {
			keyword = ((JSONObject) data.get(position)).getJSONObject("fields")
					.getString(Contact.NAME.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			gguid = ((JSONObject) data.get(position)).getJSONObject("fields")
					.getString(Contact.GGUID.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			compname = ((JSONObject) data.get(position)).getJSONObject("fields")
					.getString(Contact.COMPNAME.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			forname = ((JSONObject) data.get(position)).getJSONObject("fields")
					.getString(Contact.CHRISTIANNAME.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Joins christian name, name and company: "A", "B", "C" gives "A B, C"; a company "C"
		// alone gives "C"; name "B" without a christian name gives " B".
		tvHeading.setText((forname != null ? forname : "")
				+ (keyword != null ? (" " + keyword) : "")
				+ (compname != null ? ((forname != null || keyword != null ? ", "
						: "") + compname)
						: ""));
		// The tag is null when the record has no gguid field.
		tvHeading.setTag(gguid);
		return mView;
	}

}
