/*
 * Shows a two-button confirmation dialog and reports the user's choice to a Handler as a Message.
 * newInstance stores the title, message, button label resource ids, optional checkbox settings and
 * a payload object directly on the new fragment. onCreateView inflates the content into the base
 * dialog's content frame and wires the buttons. Each button sends ANSWER_YES or ANSWER_NO with the
 * payload as obj, then dismisses the dialog.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

public class YesNoDialogFragment extends DialogFragmentBase {

	/**
	 * These go into Message.what; Message.obj carries the object passed to newInstance.
	 */
	public static final int ANSWER_YES = 1;
	public static final int ANSWER_NO = 2;

	private static String FRAGMENT_TAG = YesNoDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(FRAGMENT_TAG);

	/**
	 * Values are assigned to fields rather than put in an arguments Bundle.
	 */
	public static YesNoDialogFragment newInstance(Handler handler, Object obj, String title, String msg,
			int yesResId, int noResId, boolean hasCheckBox, String chkBoxText) {

		YesNoDialogFragment f = new YesNoDialogFragment();
		f.setFragmentTag(FRAGMENT_TAG);
		f.title = title;
		f.msg = msg;
		f.yesResId = yesResId;
		f.noResId = noResId;
		f.hasCheckBox = hasCheckBox;
		f.chkBoxText = chkBoxText;
		f.obj = obj;
		// Each dialog keeps its own handler, so answers go to the caller that created it.
		YesNoDialogFragment.handler = handler;
		f.answerHandler = handler;

		return f;
	}

	/**
	 * Static, so it is shared by every instance and overwritten by each newInstance call;
	 * messageToHandler uses it only when answerHandler is null.
	 */
	protected static Handler handler;
	private Handler answerHandler;
	private ImageButton btnClose;
	private Button btnLeft;
	private Button btnRight;
	private Preferences pref;

	protected String title;
	protected String msg;
	protected int yesResId;
	protected int noResId;
	private CheckBox checkBox;
	private boolean hasCheckBox;
	private String chkBoxText;
	protected Object obj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View sv = super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching (false) because it is added to the base view's
		// dialogContent_fl frame at the end of this method.
		View v = inflater.inflate(R.layout.dialog_content_alert, container, false);

		TextView tvMessage = (TextView) v.findViewById(R.id.txtMessage);
		btnLeft = (Button) v.findViewById(R.id.btnLeft);
		btnRight = (Button) v.findViewById(R.id.btnRight);

		if (hasCheckBox) {
			// pref is fetched only here, and the listener that uses it is registered only here, so
			// it is set whenever that listener runs.
			pref = controller.getPreferences();
			checkBox = (CheckBox) v.findViewById(R.id.chkBoxDontShowAgain);
			checkBox.setText(chkBoxText);
			checkBox.setVisibility(ViewGroup.VISIBLE);
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each click writes the current checked state, so unchecking sets the value
					// back to false; the key is fixed whatever chkBoxText says.
					if (((CheckBox) v).isChecked()) {
						pref.setPreference("DONT_SHOW_NEW_APP_AVAILABLE_DIALOG", true);
					} else {
						pref.setPreference("DONT_SHOW_NEW_APP_AVAILABLE_DIALOG", false);
					}
				}
			});
		}

		setDialogTitle(title);
		tvMessage.setText(msg);
		// setText(int) treats these as string resource ids, so the ids given to newInstance must
		// be string resources.
		btnLeft.setText(yesResId);
		btnRight.setText(noResId);

		btnLeft.setVisibility(ViewGroup.VISIBLE);
		btnRight.setVisibility(ViewGroup.VISIBLE);

		setCancelOnClickListener();

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message is queued on the target handler, so the caller receives the answer
				// after this click handler returns.
				messageToHandler(ANSWER_YES);
				dismiss();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageToHandler(ANSWER_NO);
				dismiss();
			}
		});

		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);

		return sv;
	}

	private void messageToHandler(int msg) {
		// Taken from the Message pool; the target is answerHandler if set, otherwise the static
		// handler.
		Message message = Message.obtain();
		message.setTarget(answerHandler != null ? answerHandler : handler);
		message.what = msg;
		message.obj = obj;
		message.sendToTarget();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		btnClose = null;
		btnLeft = null;
		btnRight = null;
	}
}
