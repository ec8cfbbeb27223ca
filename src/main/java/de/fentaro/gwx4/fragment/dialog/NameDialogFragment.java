/*
 * Asks the user for a name, prefilled with the value given to setName and fully selected. Save is
 * enabled only while the text is non-empty. Pressing save dismisses the dialog and posts a message
 * with what 51 and the entered text to the handler given to sethandler. Both setters must run
 * before the view is created or save is pressed.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

public class NameDialogFragment extends DialogFragmentBase {

	private static String FRAGMENT_TAG = NameDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(NameDialogFragment.class.getSimpleName());

	/**
	 * Empty by default, so without setName the field starts blank and save starts disabled.
	 */
	private String defaultName = "";
	private EditText name;
	private Button saveButton;
	private Handler handler;

	public static NameDialogFragment newInstance() {

		NameDialogFragment f = new NameDialogFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View sv = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.dialog_content_name, container, false);
		setDialogTitle(getString(R.string.dialog_enter_name));
		
		name = (EditText) v.findViewById(R.id.edit_name);
		saveButton = (Button) v.findViewById(R.id.btn_save);
		name.setText(defaultName);
		// Selecting the whole prefilled text lets the first keystroke replace it.
		name.selectAll();

		// The watcher is attached after setText, so the save button state is also set once here
		// for the prefilled text.
		disableSaveWhenNameIsEmpty();
		saveButton.setEnabled(name.getText().length() > 0);

		// Cancel
		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// The message carries the code 51 in what and the entered text as obj.
				messageToHandler(51, name.getText().toString());
			}
		});

		// Put inflated view into parent view
		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);

		return sv;
	}

	private void disableSaveWhenNameIsEmpty() {
		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the field's current text on each change, so clearing it fully disables
				// save and typing one character enables it again.
				saveButton.setEnabled(name.getText().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void messageToHandler(int msg, String str) {
		// obtain() takes a message from the shared pool; setting the target lets sendToTarget
		// deliver it on the handler's thread.
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = msg;
		message.obj = str;
		message.sendToTarget();
	}

	public void sethandler(Handler handler) {
		this.handler = handler;
	}

	public void setName(String name) {
		this.defaultName = name;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - " + getFragmentTag());
		
		// Drops the view references once the view is gone, so the fragment does not keep the
		// destroyed layout alive.
		name = null;
		saveButton = null;
	}

}
