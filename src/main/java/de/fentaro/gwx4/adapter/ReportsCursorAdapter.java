/*
 * Shows report rows with lazy paging inherited from LazyLoaderCursorAdapter. newView builds a
 * two-row item with a ViewHolder tag. bindView fills it from report and history columns and sets
 * the trailing icon from the stored file path and the set of downloads in progress. It then hands
 * over to the base bindView, so reaching the last row can request the next page. The fragment set
 * through setRefreshClickListener receives clicks on the refresh icon, and the download set is
 * updated from outside as downloads start and end.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.fragment.ReportsFragment;
import de.fentaro.gwx4.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx4.provider.entity.category.ReportCategory;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.HashSet;

public class ReportsCursorAdapter extends LazyLoaderCursorAdapter {
	private static final FileLogger.Logger logger = FileLogger.getLogger(ReportsCursorAdapter.class.getSimpleName());
	
	private String selectedGGUID;
	/**
	 * Fragment given to the refresh icon as its click listener; until setRefreshClickListener is
	 * called the icon gets a null listener.
	 */
	private ReportsFragment listener;
	
	/**
	 * View ids of reports whose download is running; bindView checks it for each row.
	 */
	private HashSet<String> downloadsInProgress = new HashSet<String>();
		
	public ReportsCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(context, c);
		logger.d("initial selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) { 
			logger.e("holder is null!");
			return;
		}
		
		String viewId = CursorUtility.getString(cursor, ReportCategory.VIEWID.name);
		String viewName = CursorUtility.getString(cursor, ReportCategory.VIEWNAME.name);
		String viewUri = CursorUtility.getString(cursor, ReportCategory.VIEWURI.name);
		String timestamp = CursorUtility.getString(cursor, ReportHistoryEntity.SESSION_TIMESTAMP.name);
		String filepath = CursorUtility.getString(cursor, ReportHistoryEntity.FILE_PATH.name);
		
		// DEBUG
		String columns = "";
		for (int i=0; i<cursor.getColumnCount(); i++) {
			columns += cursor.getColumnName(i)+", "; 
		}
		
		holder.gguid = viewId;
		if (Utility.isNotEmpty(viewName)) {
			holder.name = viewName; 
		} else {
			holder.name = context.getString(R.string.unknown_report);
		}
		holder.text.setText(holder.name);
		
		if (Utility.isNotEmpty(viewUri)) {
			// The link is the view URI plus "/list", so "a/b" becomes "a/b/list"; an empty or
			// missing URI yields an empty link.
			holder.link = viewUri+"/"+"list";
		}
		else {			
			holder.link = "";
		}
		
		// A row with a file path gets a visible refresh icon wired to the fragment; without one
		// the icon is hidden but still takes space and accepts no clicks.
		if (filepath != null) {
			holder.filepath = filepath;
			holder.arrow.setImageResource(R.drawable.ic_refresh);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.arrow.setOnClickListener(listener);
		}
		else {
			holder.filepath = "";
			holder.arrow.setVisibility(View.INVISIBLE);
			holder.arrow.setOnClickListener(null);
		}
		
		// Runs after the file-path step so a running download replaces the refresh icon with a
		// pulsing download icon; otherwise the animation is cleared because views are recycled
		// between rows.
		if (isDownloadInProgress(holder.gguid) == true) {
			holder.arrow.setImageResource(R.drawable.ic_download);
			holder.arrow.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(holder.arrow.getContext(), R.anim.fade_in_fade_out);
		    anim.reset();
		    holder.arrow.startAnimation(anim);   
		}
		else {
			holder.arrow.clearAnimation();
		}
		
		if (timestamp != null) {
			// The timestamp column is parsed as a long, so non-numeric text throws
			// NumberFormatException.
			String updateTimestamp = XRMDateFormatter.getDateTimeWithDash(Long.parseLong(timestamp));			
			holder.subText.setText(context.getString(R.string.last_updated_prefix)
					+": "+updateTimestamp);
			holder.subText.setVisibility(View.VISIBLE);
			holder.timestamp = timestamp;
		}
		else {
			holder.subText.setText("");
			holder.subText.setVisibility(View.GONE);
			holder.timestamp = "";
		}
			
		IconBuilder ib = new IconBuilder(context.getResources());
		holder.icon.setImageDrawable(ib.buildReportIcon(null));
		
		// A case-insensitive match against the selection turns both texts white; setBackground
		// then picks the row background.
		boolean selected = holder.gguid.equalsIgnoreCase(selectedGGUID);
		int color = selected ? Color.WHITE : Color.BLACK;
		holder.text.setTextColor(color);
		holder.subText.setTextColor(color);
		
		setBackground(selected, cursor, view);	
		
		// Called last so the paging check runs once the row is fully bound.
		super.bindView(view, context, cursor);
    }
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	logger.d("newView");
    	
    	ViewHolder holder = new ViewHolder();
    	
    	final LayoutInflater inflater = mInflater;
    	View convertView = inflater.inflate(R.layout.list_item_two_rows, null);
    	holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
    	holder.text = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
        holder.subText = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
        holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow);
        convertView.setTag(holder);
        return convertView;
    }
    
    public static class ViewHolder {
    	ImageView icon;
        TextView text;
        TextView subText;
        ImageView arrow;
        public String link;
        public String filepath;
        public String gguid;
        public String name;
        public String timestamp;
        public int itemType;
    }
	
	/**
	 * Stores the new selection and rebinds all rows so the colours update.
	 */
	@Override
	public void setSelectedGGUID(String gguid) {
		logger.d("set new selected GGUID:" + gguid);
		selectedGGUID = gguid;
		notifyDataSetChanged();
	}
	
	public void setRefreshClickListener(ReportsFragment fragment) {
		listener = fragment;
	}
	
	/**
	 * Keyed by view id, the same value bindView stores in holder.gguid.
	 */
	public boolean isDownloadInProgress(String gguid) {
		return downloadsInProgress.contains(gguid);
	}
	
	public void addToDownloadsSet(String gguid) {
		downloadsInProgress.add(gguid);
	}
	
	public void removeFromDownloadsSet(String gguid) {
		downloadsInProgress.remove(gguid);
	}
	
	public void removeAllFromDownloadsSet() {
		downloadsInProgress.clear();
	}
}
