/*
 * Lists template entries held as JsonDataHolder objects in a dialog and highlights the entry whose
 * gguid text equals selectedgguid. setData replaces the list and refreshes it, and getView shows
 * each entry's keyword. The matching row gets white text and a pulsing download icon, while every
 * other row is dimmed and its icon is hidden. selectedgguid is a public field that getView reads
 * while drawing, so changing it affects only rows drawn after the change.
 */
package de.fentaro.gwx4.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.dialog.DialogFragmentBase;
import de.fentaro.gwx4.fragment.dialog.ReportTemplateSelectFragment;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.JsonDataHolder;

import java.util.List;

public class TemplateDialogListAdapter extends BaseAdapter {

	private static FileLogger.Logger logger = FileLogger
			.getLogger(TemplateDialogListAdapter.class.getSimpleName());

	protected List<JsonDataHolder> data;

	public String selectedgguid;

	protected boolean enabled = true;

	protected LayoutInflater mInflater;
	protected Context mContext;
	protected ReportTemplateSelectFragment dialog;

	public TemplateDialogListAdapter(Context context, String itemgguid,
			DialogFragmentBase dialog) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	/**
	 * Takes a raw List, but getView reads each element as a JsonDataHolder, so elements of any
	 * other type fail there.
	 */
	public void setData(List data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Outside 0 to getCount() - 1 the list throws instead of returning null.
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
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
		if (mView == null) {
			mView = mInflater.inflate(R.layout.dialog_content_template_item,
					null);
		}

		final TextView tvHeading = (TextView) mView
				.findViewById(R.id.item_heading);
		final ImageView ivDownload = (ImageView) mView
				.findViewById(R.id.item_download);

		String keyword = data.get(position).getKeyword();
		Gguid gguid = data.get(position).getGguid();
		tvHeading.setText(keyword);
		// When selectedgguid is null neither branch runs, so a recycled row keeps the colour and
		// icon state it last had.
		if (selectedgguid != null && !selectedgguid.equals(gguid.idAsText)) {
			tvHeading.setTextColor(mContext.getResources().getColor(
					R.color.halfwhite));
			ivDownload.setVisibility(View.INVISIBLE);
			ivDownload.clearAnimation();
		}
		if (selectedgguid != null && selectedgguid.equals(gguid.idAsText)) {
			tvHeading.setTextColor(mContext.getResources().getColor(
					R.color.white));
			ivDownload.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(
					ivDownload.getContext(), R.anim.fade_in_fade_out);
			// Reset before starting so that a reused row restarts the fade from its beginning.
			anim.reset();
			ivDownload.startAnimation(anim);
		}

		return mView;
	}

}
