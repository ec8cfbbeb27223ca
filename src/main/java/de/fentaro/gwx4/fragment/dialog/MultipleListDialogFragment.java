/*
 * Lets the user pick one or more of a field's possible values, depending on the multiselect flag.
 * The current choice arrives as a comma-separated string of codes. It is reduced to the codes the
 * field actually offers and handed to the adapter, which is built in onCreate. OK passes the
 * adapter's selected data to the listener. Cancel, back press or an outside tap report
 * onCancelListDialog instead. Only the multiselect flag travels in the arguments bundle; data,
 * selected and listener are plain fields set by newInstance.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.adapter.dialog.MultipleListDialogAdapter;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;

public class MultipleListDialogFragment extends DialogFragmentBase {
	
	private static String FRAGMENT_TAG = MultipleListDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(MultipleListDialogFragment.class.getSimpleName());
	/**
	 * Arguments key for the multiselect flag; when there are no arguments, onCreate falls back to
	 * single selection.
	 */
	private static String ENTRY_HAS_MULTISELECT = "has_multiselect";
	
	private TitleValueData data;
	private String selected;
	private MultipleListDialogAdapter adapter;
	private MultipleListDialogFragmentListener listener;
	
	public static MultipleListDialogFragment newInstance(final TitleValueData data, final String selected, boolean has_multiselect,
														 final MultipleListDialogFragmentListener listener) {
		
		MultipleListDialogFragment f = new MultipleListDialogFragment();
		f.data = data;
		f.selected = selected;
		
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_HAS_MULTISELECT, has_multiselect);
		f.listener = listener;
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
		
		// Applied in onCreate so the style is in place before the dialog is built; the title comes
		// from the base layout via setDialogTitle instead.
		setStyle(STYLE_NO_TITLE, getTheme());
		
		// data is dereferenced here without a null check, so newInstance must be given non-null
		// data with a field.
		Field field = data.getField();
		// The adapter is created here rather than in onCreateView, so it already exists when the
		// list view binds to it.
		adapter = new MultipleListDialogAdapter(XRMApplication.getAppContext(), field.getPossibleValues(), getValidSelectedOptions(field, selected), has_multiselect, this);
	}
	

	/**
	 * Find selected options contained possible options
	 * @param field Current field
	 * @param selected Options in string form
	 * @return A HashSet of all selected options that are contained in the possible options
	 */
	private HashSet<String> getValidSelectedOptions(Field field, String selected) {
		ArrayList<ListDialogItem> options = field.getPossibleValues();
		
		HashSet<String> validSelected = new HashSet<String>();
		
		// A null options list, or a null or empty selection string, yields an empty set, meaning
		// nothing is preselected.
		if(options == null || selected == null || Utility.isEmpty(selected)) {
			return validSelected;
		}
		
		// For the string "A, B,X" with possible codes A and B, the parts "A", " B" and "X" are
		// trimmed. A and B are kept and X is dropped. A code repeated in the string collapses to
		// one entry in the set.
		for(String option : selected.split(",")) {
			for(ListDialogItem item : options) {
				if(item.getCode().equals(option.trim())) {
					validSelected.add(option.trim());
					// Stops scanning the options once the code is matched, since one match is
					// enough to keep it.
					break;
				}				
			}	
		}
		
		return validSelected;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View sv = super.onCreateView(inflater, container, savedInstanceState);		
		
    	View v = inflater.inflate(R.layout.dialog_content_list, container, false);

		if(data != null) {
			setDialogTitle(data.getField().getTitle());
		}
		
		// OK
		setAcceptOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener, OK just closes the dialog and the selection is discarded.
				if(listener != null) {
					listener.onCloseMultipleListDialog(MultipleListDialogFragment.this, adapter.getSelectedData());
				}
				MultipleListDialogFragment.this.dismiss();
			}
		});				
		

		// Cancel
		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null) {
					listener.onCancelListDialog();
				}			
				MultipleListDialogFragment.this.dismiss();
			}
		});		
		
		
		ListView lv = (ListView) v.findViewById(R.id.list);
		lv.setAdapter(adapter);
		
		// Put inflated view into parent view
		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);
		
		return sv;
	}

	public TitleValueData getData() {
		return data;
	}

	/**
	 * dismiss() does not invoke onCancel, so the Cancel button reports its own cancel above, and
	 * this path covers back press and outside taps; each way notifies the listener once.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if(listener != null) {
			listener.onCancelListDialog();
		}		
	}	
	
}
