/*
 * Drives the participant picker. setData loads participants of one type and reorders them so
 * chosen ones lead, and getView builds each row with a cached thumbnail, heading, subtext and
 * checkbox. Row clicks add participants to or drop them from selected_data and notify a
 * ParticipantDialogAdapterListener. When the dialog type is 2, the adapter caps the selection at
 * five and gives each newly chosen participant a free one of five appointment colours, tracked in
 * reservedColors; rows then show a colour strip instead of a checkbox.
 */
package de.fentaro.gwx4.adapter.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.ParticipantDialogAdapterListener;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.calendar.BlockView.AppointmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ParticipantDialogListAdapter extends BaseAdapter {
	// Logging ===========================================
	private static FileLogger.Logger logger = FileLogger
			.getLogger(ParticipantDialogListAdapter.class.getSimpleName());
	// ===================================================

	private ArrayList<ParticipantData> data;
	/**
	 * Set through setCurrentUser; getView matches it by reference, and setTypeSensitivity moves it
	 * to the top of its type.
	 */
	private ParticipantData currentUser = null;
	private LayoutInflater mInflater;
	protected Context mContext;
	private ArrayList<ParticipantData> selected_data;
	/**
	 * Participants deselected during the session and not selected again; removeColor walks this
	 * list to free their colours.
	 */
	private ArrayList<ParticipantData> removed_data;
	/**
	 * Maps each of the five appointment types to whether a chosen participant holds its colour;
	 * the constructor gives every type an entry, which getAnAvailableColor needs when it unboxes
	 * the value.
	 */
	private HashMap<AppointmentType, Boolean> reservedColors = new HashMap<AppointmentType, Boolean>();
	private boolean has_multiselect, isSearch;
	private ParticipantDialogFragment dialog;
	private ParticipantDialogAdapterListener listener;
	private int participantLimit;
	private int selected_type;
	private int dialogType;
	private ThumbnailLoader participantLoader;
	/**
	 * Colour resource ids in the order getAnAvailableColor tries them: the only-me colour first,
	 * then colleagues 1 to 4.
	 */
	private int[] resColors = { R.color.calendar_appointment_only_me_header_bg,
			R.color.calendar_appointment_colleague_1_header_bg,
			R.color.calendar_appointment_colleague_2_header_bg,
			R.color.calendar_appointment_colleague_3_header_bg,
			R.color.calendar_appointment_colleague_4_header_bg };

	public ParticipantDialogListAdapter(Context context,
			ArrayList<ParticipantData> selected, boolean has_multiselect,
			ParticipantDialogFragment dialog,
			ParticipantDialogAdapterListener listener) {
		mInflater = LayoutInflater.from(context);
		mContext = context;

		this.has_multiselect = has_multiselect;
		this.dialog = dialog;
		this.listener = listener;
		this.selected_data = selected == null ? new ArrayList<ParticipantData>()
				: selected;
		this.removed_data = new ArrayList<ParticipantData>();
		// The dialog must be non-null here, because its type sets the cap: type 2 allows five
		// picks, one per colour, and any other type is effectively unlimited.
		this.dialogType = dialog.getDialogType();
		if (dialogType == 2) {
			participantLimit = 5;
		} else
			participantLimit = Integer.MAX_VALUE;

		participantLoader = new ThumbnailLoader(context);
		// Runs after selected_data is set, since it reserves the colours that preselected
		// participants already carry.
		initializeReservedColors();
	}

	private void initializeReservedColors() {
		freeColor(AppointmentType.ONLY_ME);
		freeColor(AppointmentType.COLLEAGUE_1);
		freeColor(AppointmentType.COLLEAGUE_2);
		freeColor(AppointmentType.COLLEAGUE_3);
		freeColor(AppointmentType.COLLEAGUE_4);

		for (ParticipantData participantData : selected_data) {
			reserveColor(participantData.getColorType());
		}
	}

	public void setData(ArrayList<ParticipantData> data, int selected_type,
			boolean is_search) {
		this.data = data;
		this.selected_type = selected_type;
		this.isSearch = is_search;

		// Reorders the passed list in place before the redraw.
		setTypeSensitivity(this.data);

		notifyDataSetChanged();
	}

	public ArrayList<ParticipantData> getSelectedData() {
		// Frees the colours of dropped participants before the caller sees the selection.
		removeColor();
		return selected_data;
	}

	private void removeColor() {
		// Only colour mode tracks colours; other dialog types leave removed participants
		// untouched.
		if (dialogType == 2) {
			for (ParticipantData participantData : removed_data) {
				freeColor(participantData.getColorType());
				participantData.setColorType(null);
			}
		}

	}

	public void setCurrentUser(ParticipantData pd) {
		this.currentUser = pd;
	}
	
	/*
	 * Moves selected participants of the current type to the top, drops
	 * selected ones of other types and puts the current user first.
	 */
	private void setTypeSensitivity(ArrayList<ParticipantData> data) {
		int i = 0;

		// Example: data [A, B, C] with C selected and of this type becomes [C, A, B]; i keeps
		// chosen participants at the front in selection order.
		for (ParticipantData p : selected_data) {
			if (selected_type == p.getType()) {

				if (data.contains(p)) {
					data.remove(p);
					data.add(i, p);
					i++;
				}

			} else {
				// A selected participant of another type is removed from this list.
				data.remove(p);
			}
		}
		// With B as the current user of this type, [C, A, B] becomes [B, C, A].
		if (currentUser != null && selected_type == currentUser.getType()
				&& data.contains(currentUser)) {
			data.remove(currentUser);
			data.add(0, currentUser);
		}
	}

	private void maxParticipantEventHandling(ParticipantData p,
			TextView tvHeading, TextView tvSubtext) {
		// The equality test fires only while the count sits exactly at the cap; rows that are not
		// selected get grey text because the click handler adds nothing more at the cap.
		if (selected_data.size() == participantLimit) {
			listener.onReachMaximumParticipants(true);
			if (!selected_data.contains(p)) {
				tvHeading.setTextColor(mContext.getResources().getColor(
						R.color.grey133));
				tvSubtext.setTextColor(mContext.getResources().getColor(
						R.color.grey133));
			}
		}
	}

	/**
	 * Takes a colour resource id and returns its appointment type, or null for any other int such
	 * as -1.
	 */
	private AppointmentType colorToType(int color) {
		AppointmentType type = null;
		switch (color) {
		case R.color.calendar_appointment_only_me_header_bg:
			type = AppointmentType.ONLY_ME;
			break;
		case R.color.calendar_appointment_colleague_1_header_bg:
			type = AppointmentType.COLLEAGUE_1;
			break;
		case R.color.calendar_appointment_colleague_2_header_bg:
			type = AppointmentType.COLLEAGUE_2;
			break;
		case R.color.calendar_appointment_colleague_3_header_bg:
			type = AppointmentType.COLLEAGUE_3;
			break;
		case R.color.calendar_appointment_colleague_4_header_bg:
			type = AppointmentType.COLLEAGUE_4;
			break;
		}
		return type;
	}

	/**
	 * Unlike colorToType, this returns the resolved colour value from resources, not a resource
	 * id, or -1 if the type matches no case.
	 */
	private int TypeToColor(AppointmentType type) {
		final Resources res = mContext.getResources();
		int color = -1;
		switch (type) {
		case ONLY_ME:
			color = res.getColor(R.color.calendar_appointment_only_me_header_bg);
			break;
		case COLLEAGUE_1:
			color = res
					.getColor(R.color.calendar_appointment_colleague_1_header_bg);
			break;
		case COLLEAGUE_2:
			color = res
					.getColor(R.color.calendar_appointment_colleague_2_header_bg);
			break;
		case COLLEAGUE_3:
			color = res
					.getColor(R.color.calendar_appointment_colleague_3_header_bg);
			break;
		case COLLEAGUE_4:
			color = res
					.getColor(R.color.calendar_appointment_colleague_4_header_bg);
			break;
		default:
			break;
		}
		return color;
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
		Object o = getItem(position);
		// The gguid hash is the row id; a null item gives 0.
		return o != null ? ((ParticipantData) o).getGguid().hashCode() : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Polls every 10 ms on the calling thread until data holds the requested position.
		while (data.size() <= position) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		final ParticipantData participantData = data.get(position);

		// A fresh row is inflated on every call, so the current-user background and grey text
		// never carry over into another row.
		View view = mInflater.inflate(R.layout.dialog_content_participants_item,
				null);

		final ImageView image = ((ImageView) view.findViewById(R.id.item_icon));

		// Loads the thumbnail for the participant's gguid and type into the row's icon.
		participantLoader.DisplayImageFromCache(participantData.getGguid(),
				image, true, participantData.getType());

		TextView tvHeading = (TextView) view.findViewById(R.id.item_heading);
		TextView tvSubtext = (TextView) view.findViewById(R.id.item_subtext);

		tvSubtext.setVisibility(View.VISIBLE);
		final ImageView colorView = (ImageView) view
				.findViewById(R.id.item_color);
		CheckBox vCheckbox = (CheckBox) view.findViewById(R.id.item_checkbox);

		if (!has_multiselect)
			vCheckbox.setVisibility(View.INVISIBLE);
		else
			vCheckbox.setVisibility(View.VISIBLE);

		// Colour mode shows the colour strip in place of the checkbox.
		if (dialogType == 2) {
			maxParticipantEventHandling(participantData, tvHeading, tvSubtext);
			colorView.setVisibility(View.VISIBLE);
			vCheckbox.setVisibility(View.GONE);
			if (selected_data.contains(participantData)) {
				ParticipantData selected = selected_data.get(selected_data
						.indexOf(participantData));
				colorView.setBackgroundColor(TypeToColor(selected
						.getColorType()));
				// Reserving again on each bind keeps reservedColors in step with the colours that
				// preselected participants carry.
				reserveColor(selected.getColorType());
			}
		}

		tvHeading.setText(participantData.getHeading());

		tvSubtext.setText(participantData.getSubtext());

		vCheckbox.setChecked(selected_data.contains(participantData));
		vCheckbox.setClickable(false);

		view.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (has_multiselect) {
					final ImageView colorView = (ImageView) v
							.findViewById(R.id.item_color);
					// Deselecting records the participant in removed_data, frees its colour and
					// clears its strip.
					if (selected_data.contains(participantData)) {
						selected_data.remove(participantData);
						removed_data.add(participantData);
						freeColor(participantData.getColorType());
						participantData.setColorType(null);
						// setBackground exists from API 16; older versions clear the strip through
						// setBackgroundDrawable.
						if (android.os.Build.VERSION.SDK_INT < 16)
							colorView.setBackgroundDrawable(null);
						else
							colorView.setBackground(null);
						// Outside search, the list is rebuilt as sorted unselected participants
						// followed by the remaining selection, and setTypeSensitivity then lifts
						// this type's selected participants to the front.
						if (!isSearch) {
							data.removeAll(selected_data);
							Collections.sort(data);
							data.addAll(selected_data);
						}

						setTypeSensitivity(data);

						if (dialogType == 2) {
							// Dropping from five to four tells the listener the cap is no longer
							// reached.
							if (selected_data.size() == (participantLimit - 1)) {
								listener.onReachMaximumParticipants(false);
							}
						}
					} else {
						// At the cap, a click on an unselected row adds nothing.
						if (selected_data.size() < participantLimit) {
							selected_data.add(participantData);

							if (removed_data.contains(participantData)) {
								removed_data.remove(participantData);
							}
							if (dialogType == 2) {
								// Takes the first free colour in resColors order, reserves it and
								// stores its type on the participant, so the strip and the
								// participant agree.
								int color = getAnAvailableColor();
								reserveColor(color);
								participantData.setColorType(colorToType(color));
								colorView.setBackgroundColor(mContext
										.getResources().getColor(color));

							}
							// Sorting selected_data fixes the order setTypeSensitivity uses for
							// the leading rows.
							Collections.sort(selected_data);

							setTypeSensitivity(data);

							listener.onDialogItemSelected(0);
						}
						// Runs even when the cap blocked the add, so the listener hears again that
						// the maximum is reached.
						if (dialogType == 2) {
							TextView tvHeading = (TextView) v
									.findViewById(R.id.item_heading);
							TextView tvSubtext = (TextView) v
									.findViewById(R.id.item_subtext);
							maxParticipantEventHandling(participantData,
									tvHeading, tvSubtext);
						}
					}
					notifyDataSetChanged();
				} else {
					// Single choice: the selection becomes this participant alone, and the dialog
					// closes without a redraw.
					selected_data.clear();
					selected_data.add(participantData);
					dialog.dismiss();
				}
			}
		});
		
		
		// Reference comparison: only the object passed to setCurrentUser gets the "my calendar"
		// heading, its name in front of the subtext and a grey background.
		if (participantData == currentUser) {
			tvHeading.setText(mContext.getString(R.string.my_calendar));
			tvSubtext.setText(currentUser.getHeading() + ", "
					+ tvSubtext.getText());
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.grey64));
		}
		
		return view;
	}

	private void reserveColor(AppointmentType colorType) {
		reservedColors.put(colorType, true);
	}

	private void reserveColor(int color) {
		reserveColor(colorToType(color));
	}

	protected void freeColor(AppointmentType colorType) {
		reservedColors.put(colorType, false);
	}

	/**
	 * Returns a resource id, not a colour value, or -1 when all five types are reserved.
	 */
	protected int getAnAvailableColor() {
		int color = -1;
		for (int i = 0; i < resColors.length; i++) {
			if (!reservedColors.get(colorToType(resColors[i]))) {
				color = resColors[i];
				break;
			}
		}
		return color;
	}

}
