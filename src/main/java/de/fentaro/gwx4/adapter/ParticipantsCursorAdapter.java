/*
 * Binds participant rows from a cursor into a two-row list item. newView inflates the layout and
 * stores a ViewHolder as the view's tag. bindView reads that holder, fills name, description and
 * type icon, then colours and backgrounds the row by whether its GGUID matches the selected one
 * and by its position in the list. setSelectedGGUID changes the selection and makes the list
 * rebind its rows.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

public class ParticipantsCursorAdapter extends CursorAdapterBase {
	private static final FileLogger.Logger logger = FileLogger.getLogger(ParticipantsCursorAdapter.class.getSimpleName());
	
	private String selectedGGUID;
		
	public ParticipantsCursorAdapter(String selectedGGUID, Context context,
			Cursor c) {
		super(context, c);
		logger.d("initial selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		logger.d("bindView");
		
		// Views not built by newView carry no holder and are left unchanged.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) { 
			logger.e("holder is null!");
			return;
		}
		
		String displayName = CursorUtility.getString(cursor, Participant.DISPLAYNAME.name);
		String description = CursorUtility.getString(cursor, Participant.DESCRIPTION.name);
		String gguid = CursorUtility.getString(cursor, Participant.GGUID.name);
		String participantType = CursorUtility.getString(cursor, Participant.TYPE.name);
		
		holder.participantName.setText(displayName);
		holder.participantDescription.setText(description);
		holder.gguid = gguid;
		
		// Only user rows show the arrow; a type matching none of the three leaves icon and arrow
		// as this recycled view last had them.
		if (Utility.isNotEmpty(participantType)) {
			if (participantType.equals(Participant.PARTICIPANT_TYPE_USER)) { 
				holder.participantIcon.setImageResource(R.drawable.participant_user);
				holder.itemArrow.setVisibility(View.VISIBLE);
			}
			else if (participantType.equals(Participant.PARTICIPANT_TYPE_USERGROUP)) {
				holder.participantIcon.setImageResource(R.drawable.participant_usergroup);
				holder.itemArrow.setVisibility(View.GONE);
			}
			else if (participantType.equals(Participant.PARTICIPANT_TYPE_RESOURCE)) {
				holder.participantIcon.setImageResource(R.drawable.participant_resource);
				holder.itemArrow.setVisibility(View.GONE);
			}
		}
		else {
			logger.e("Participant type is missing");
		}
		
		// The comparison ignores case, so GGUIDs differing only in letter case still count as
		// selected.
		boolean selected = holder.gguid.equalsIgnoreCase(selectedGGUID);
		int color = selected ? Color.WHITE : Color.BLACK;
		holder.participantName.setTextColor(color);
		holder.participantDescription.setTextColor(color);
		
		// Position picks the background shape: 1 for a lone row, 2 top, 4 bottom, 3 middle. A
		// selected row only sets the selected state and keeps whatever background the view already
		// has.
		if (cursor.isFirst() && cursor.isLast()) {				
			holder.itemType = 1;
			if (selected) {
				view.setSelected(true);
			}
			else {
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.item_one_background_selector);
			}
		}
        else if (cursor.isFirst()) {
			holder.itemType = 2;
			if (selected) {
				view.setSelected(true);
			}
			else {
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.item_top_background_selector);
			}
		}
        else if (cursor.isLast()) {
			holder.itemType = 4;
			if (selected) {
				view.setSelected(true);
			}
			else {
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.item_bottom_background_selector);
			}			
        }
        else {
			holder.itemType = 3;
			if (selected) {
				view.setSelected(true);
			}
			else {
				view.setSelected(false);
				view.setBackgroundResource(R.drawable.item_middle_background_selector);
			}	
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	logger.d("newView");
    	
    	ViewHolder holder = new ViewHolder();
    	
    	final LayoutInflater inflater = mInflater;
    	// Inflated without a parent; the list attaches the returned view itself.
    	View convertView = inflater.inflate(R.layout.list_item_two_rows, null);
    	holder.participantIcon = (ImageView) convertView.findViewById(R.id.item_icon);
    	holder.participantName = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
        holder.participantDescription = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
        holder.itemArrow = (ImageView) convertView.findViewById(R.id.item_arrow);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Per-row view references cached on the tag so bindView skips lookups; gguid and itemType
     * record what was last bound.
     */
    public static class ViewHolder {
        ImageView participantIcon;
    	TextView participantName;
        TextView participantDescription;
        public String gguid;
        ImageView itemArrow;
        public int itemType;
    }
	
	/**
	 * notifyDataSetChanged makes the list rebind rows, so text colour and selection follow the new
	 * GGUID.
	 */
	@Override
	public void setSelectedGGUID(String gguid) {
		logger.d("set new selected GGUID:" + gguid);
		selectedGGUID = gguid;
		notifyDataSetChanged();
	}
}
