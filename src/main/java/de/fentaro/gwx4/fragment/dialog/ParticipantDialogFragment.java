/*
 * Shows a searchable list of participants split into three types, each chosen with one of three
 * filter buttons. filterList keeps the entries of the chosen type whose heading or subtext
 * contains the query, ignoring case. The adapter holds the selection and calls back here when the
 * maximum is reached or an item is picked. Accepting copies each entry's colour type into its
 * baseline, and any dismiss without accepting restores that baseline. The dialog type sets the
 * title and where the result is delivered: by the accept button, or on dismiss for colleagues and
 * for team calendar on phones.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.adapter.dialog.ParticipantDialogListAdapter;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.interfaces.ParticipantDialogAdapterListener;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.BoundedLinearLayout;

import java.util.ArrayList;

public class ParticipantDialogFragment extends DialogFragmentBase implements ParticipantDialogAdapterListener {
	
	private static String FRAGMENT_TAG = ParticipantDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(ParticipantDialogFragment.class.getSimpleName());
	/**
	 * Number of filter buttons; it must match the length of BTN_RESID. The loop index is the type
	 * code compared with ParticipantData.getType().
	 */
	public final static int FILTERS = 3;
	public final static int DIALOG_PARTICIPANTS = 1;
	public final static int DIALOG_TEAM_CALENDAR = 2;
	public final static int DIALOG_COLLEAGUES = 3;	
	/**
	 * The index in this array is the participant type, so type 0 uses btn_users, 1 btn_groups and
	 * 2 btn_resources.
	 */
	private final static int[] BTN_RESID = new int[]{R.id.btn_users, R.id.btn_groups, R.id.btn_resources};
	private static String ENTRY_HAS_MULTISELECT = "has_multiselect";
	
	private ArrayList<ParticipantData> list;
	private ArrayList<ParticipantData> selected;
	private int selected_type;
	private int dialogType;
	private ParticipantDialogFragmentListener listener;
	private ParticipantDialogListAdapter adapter;
	private ParticipantData currentUser = null;
	private RelativeLayout search_layout;
	private EditText search;
	private boolean is_search;
	private TextView maxTv;
	private boolean accepted = false;
	private ListView lv;
	/**
	 * Passed back unchanged with the result; the overload without a position stores -1.
	 */
	private int position;
	
	
	public static ParticipantDialogFragment newInstance(int dialogType, ArrayList<ParticipantData> list, 
			ArrayList<ParticipantData> selected, int selected_type, boolean has_multiselect, ParticipantDialogFragmentListener listener, int position) {
		
		ParticipantDialogFragment f = new ParticipantDialogFragment();
		f.dialogType = dialogType;
		f.selected_type = selected_type;
		f.list = list;
		f.listener = listener;
		f.selected = selected;		
		f.position = position;
		
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_HAS_MULTISELECT, has_multiselect);
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);
				
		return f;
	} 
	
	public static ParticipantDialogFragment newInstance(int dialogType, ArrayList<ParticipantData> list, 
			ArrayList<ParticipantData> selected, int selected_type, boolean has_multiselect, ParticipantDialogFragmentListener listener) {
		
		ParticipantDialogFragment f = new ParticipantDialogFragment();
		f.dialogType = dialogType;
		f.selected_type = selected_type;
		f.list = list;
		f.listener = listener;
		f.selected = selected;		
		f.position = -1;
		
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_HAS_MULTISELECT, has_multiselect);
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);
				
		return f;
		
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			logger.d("Saved instance state recovered");
		}

		boolean has_multiselect = false;
		if(getArguments() != null) {
			has_multiselect = getArguments().getBoolean(ENTRY_HAS_MULTISELECT);
		}
		
		// currentUser is handed to the adapter only here, so setCurrentUser must be called before
		// onCreate runs.
		adapter = new ParticipantDialogListAdapter(XRMApplication.getAppContext(), selected, has_multiselect, this, this);
		adapter.setCurrentUser(currentUser);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
        View sv = super.onCreateView(inflater, container, savedInstanceState);		
		
    	final View v = inflater.inflate(R.layout.dialog_content_participants, container, false);

		switch (dialogType) {
			case DIALOG_PARTICIPANTS:
				setDialogTitle(R.string.participants);
				setAcceptOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						acceptDialog();
						if(listener != null) {
							listener.onOkParticipantDialog(adapter.getSelectedData(), position);
						}

						dismiss();
					}
				});
				break;
			case DIALOG_TEAM_CALENDAR:
				setDialogTitle(R.string.team_calendar);
				// On phones no accept listener is set for the team calendar; the result is
				// delivered from onDismiss instead.
				if(!isPhone) {
					setAcceptOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							acceptDialog();
							if(listener != null) {
								listener.onOkParticipantDialog(adapter.getSelectedData(), position);
							}	
							dismiss();
						}
					});				
				}

				break;
			case DIALOG_COLLEAGUES:
				setDialogTitle(R.string.colleagues);
				Button b = (Button) v.findViewById(R.id.btn_resources);
				b.setTextColor(resources.getColor(R.color.header_grey_bg_start));
				// Colleagues cannot switch to resources: the button is greyed and disabled, though
				// the loop below still gives it a click listener.
				b.setEnabled(false);
				break;
			default:
				logger.e("Invalid dialog type: " + dialogType);
		}
		
		// Cancel
		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDialog();
				dismiss();
			}
		});		
		
		BoundedLinearLayout bl = (BoundedLinearLayout)v.findViewById(R.id.bounded_layout);
		// Caps the list area at half the screen height recorded in Login.heightPixels.
		bl.setBoundedHeight(Login.heightPixels/2);
		maxTv = (TextView)v.findViewById(R.id.max_participants_tv);
		search_layout = (RelativeLayout)v.findViewById(R.id.search_layout);
		
		search = (EditText)v.findViewById(R.id.participants_search);
		lv = (ListView)v.findViewById(R.id.list);
		is_search = false;
		adapter.setData(filterList(list, selected_type, search.getText().toString()), selected_type, is_search);
		lv.setAdapter(adapter);
		
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				// The flag is set only when the text is non-empty and is not reset here; only
				// clearSearch and onTypeChanged set it back to false.
				if(!search.getText().toString().equals(""))
					is_search = true;
				adapter.setData(filterList(list, selected_type, search.getText().toString()), selected_type, is_search);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
		});
		
		ImageButton clear_btn = (ImageButton)v.findViewById(R.id.participants_clear_btn) ;
		clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearch();
			}
		});
		
		
		for(int i=0; i<FILTERS; i++) {
			final int type = i;
			Button btn = (Button)v.findViewById(BTN_RESID[i]);
			setSelected(btn, (i == selected_type));
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					// Passes the whole content view v, not the clicked button vv, because
					// onTypeChanged looks up all three buttons and the search field inside it.
					onTypeChanged(v, type);
				}		
			});
			
			if(isPhone) {
				btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			}
		}

		// Put inflated view into parent view
		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);
		
		return sv;
	}
	

	private void setSelected(Button btn, boolean selected) {
		
		btn.setBackgroundResource(
				selected ? 
						  R.drawable.widget_btn_default_focused_holo_light
						: R.drawable.widget_btn_default_normal_holo_light);
	}
	
	private void onTypeChanged(View v, int type) {
		
		selected_type = type;
		for(int i=0; i<FILTERS; i++) {
			Button btn = (Button)v.findViewById(BTN_RESID[i]);
			setSelected(btn, (i == type));
		}

		EditText search = (EditText)v.findViewById(R.id.participants_search);
		is_search = false;
		// The search text is kept across a type switch, so the query "ann" on users, followed by
		// tapping groups, shows groups matching "ann".
		adapter.setData(filterList(list, type, search.getText().toString()), type, is_search);
	}

	private static ArrayList<ParticipantData> filterList(ArrayList<ParticipantData> list,  int selected_type, String query) {
		
		ArrayList<ParticipantData> filtered_list = new ArrayList<ParticipantData>();
		
		// query must be non-null. For a heading "Anna Berg" and query " BER ", s becomes "ber" and
		// matches. An empty query matches every entry of the type that has a non-null heading or
		// subtext.
		final String s = query.toLowerCase().trim();
		
		if(list != null) {
			for(ParticipantData data:list)
				if(data.getType() == selected_type) {
					if(s == null || (data.getHeading() != null && data.getHeading().toLowerCase().contains(s)) ||
							(data.getSubtext() != null && data.getSubtext().toLowerCase().contains(s))
							)
					filtered_list.add(data);
				}
		}
		
		return filtered_list;
	}
	
	public void setCurrentUser(ParticipantData pd) {
		this.currentUser = pd;
	}
	
	public int getDialogType() {
		
		return dialogType;
	}

	private void clearSearch() {
		is_search = false;
		// Setting empty text fires afterTextChanged, which refills the adapter with the full list
		// of the current type while is_search stays false.
		search.setText("");
		controller.hideKeyboard();
	}
	
	private void acceptDialog() {
		accepted = true;
		
		// Unlike cancelDialog, this loop assumes list is non-null.
		for(ParticipantData p:list)
			p.setInitColorType(p.getColorType());
	}
	
	/**
	 * Restores the baseline colour types. It is idempotent, so running it from both Cancel and
	 * onDismiss is harmless. A null list leaves nothing to restore.
	 */
	private void cancelDialog() {
		if(list == null)
			return;
		for(ParticipantData p:list)
			p.setColorType(p.getInitColorType());
	}
	
	@Override
	public void onReachMaximumParticipants(boolean isMaximum) {
		// At the maximum the search row is hidden and the max notice shown; below it, the reverse.
		if(isMaximum) {
			maxTv.setVisibility(View.VISIBLE);
			search_layout.setVisibility(View.GONE);
		}else {
			maxTv.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(8)
	@Override
	public void onDialogItemSelected(final int position) {
		// Clearing the search refills the adapter with the unfiltered list of the current type
		// before the list scrolls.
		if(is_search)
		clearSearch();
		
		// SDK_INT above 7 means API 8 or later, where smoothScrollToPosition exists; older
		// versions post a plain setSelection to the list instead.
		if (Build.VERSION.SDK_INT > 7) {
			lv.smoothScrollToPosition(position);
		} else {
			lv.post(new Runnable() {
				@Override
				public void run() {
					lv.setSelection(position);
				}
			});
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismiss without accepting, including Cancel, which has already run cancelDialog,
		// puts the colour types back to their baseline.
		if(!accepted)
		cancelDialog();
		
		// The result delivery, the dismiss notice and the base onDismiss all run only while
		// controller.isBrowserRunning() returns true.
		if(controller.isBrowserRunning()) {
			if(listener != null) {
				// These dialog types have no accept listener set, so the current selection is
				// delivered on every dismiss, Cancel included.
				if(dialogType == ParticipantDialogFragment.DIALOG_COLLEAGUES || (isPhone && dialogType == ParticipantDialogFragment.DIALOG_TEAM_CALENDAR)) {
					listener.onOkParticipantDialog(adapter.getSelectedData(), position);
				}
			}
			
			if(listener != null){
				listener.onDismissParticipantDialog();
			}
		
			super.onDismiss(dialog);
		}		
	}
}
