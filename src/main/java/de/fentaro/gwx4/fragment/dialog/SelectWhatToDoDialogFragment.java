/*
 * Shows a dialog listing actions, each a SelectWhatToDoItem with a label, icon, command and
 * weight. Items come from the list passed to newInstance and from addItem. onCreateView drops null
 * entries, sorts the rest by ascending weight and builds matching label and icon arrays for an
 * IconifiedArrayAdapter. Tapping a row dismisses the dialog and then runs that item's command, and
 * every dismissal notifies the optional dismiss listener.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.IconifiedArrayAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;

public class SelectWhatToDoDialogFragment extends DialogFragmentBase {
	final private static String FRAGMENT_TAG = SelectWhatToDoDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(SelectWhatToDoDialogFragment.FRAGMENT_TAG);

	private int titleID;
	/**
	 * newInstance keeps the caller's list object itself, so the null removal and sorting in
	 * onCreateView change that list in place; a null list is replaced with an empty one.
	 */
	private ArrayList<SelectWhatToDoItem> choiceItems;
	private ListView choices;

	private DialogDismissListener dismissListener;

	public interface DialogDismissListener {
		void onDialogDismiss();
	}

	public static SelectWhatToDoDialogFragment newInstance(int titleID, ArrayList<SelectWhatToDoItem> choiceItems) {
		SelectWhatToDoDialogFragment obj = new SelectWhatToDoDialogFragment();
		obj.setFragmentTag(FRAGMENT_TAG);
		obj.titleID = titleID;
		obj.choiceItems = choiceItems;
		if (obj.choiceItems == null) {
			obj.choiceItems = new ArrayList<SelectWhatToDoItem>();
		}

		return obj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Items added here get weight 1 and only appear if added before onCreateView builds the list.
	 */
	public void addItem(int titleID, int iconID, Command command) {
		choiceItems.add(new SelectWhatToDoItem(titleID, iconID, command, 1));
	}

	public void setDismissListener(DialogDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);
		View dialogContentView = inflater.inflate(R.layout.dialog_content_list, container, false);

		setDialogTitle(titleID);

		choices = (ListView) dialogContentView.findViewById(R.id.list);

		// Removes every null entry, not just the first one.
		choiceItems.removeAll(Collections.singletonList(null));
		// Sorts by weight using Collections.sort, which is stable, so items of equal weight keep
		// their insertion order: weights 2, 1, 1 become 1, 1, 2.
		Collections.sort(choiceItems);

		String[] listItems = new String[choiceItems.size()];
		int[] listIcons = new int[choiceItems.size()];

		// Index i in both arrays matches position i in choiceItems, which lets the click handler
		// map a row position straight back to its item.
		for (int i = 0; i < choiceItems.size(); i++) {
			listItems[i] = getString(choiceItems.get(i).getLabelId());
			listIcons[i] = choiceItems.get(i).getResourceId();
		}

		choices.setAdapter(new IconifiedArrayAdapter(getActivity(), listItems, listIcons));

		choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				// The dialog is dismissed before the command runs.
				dismiss();
				choiceItems.get(position).execute();
			}
		});

		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		((ViewGroup) dialogView.findViewById(R.id.dialogContent_fl)).addView(dialogContentView);

		return dialogView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - " + getFragmentTag());
		choices = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Called on every dismissal, including a row click and the cancel button.
		if (dismissListener != null) {
			dismissListener.onDialogDismiss();
		}
	}
}
