/*
 * Shows a dialog where the user types a search term, searches contacts on a background thread,
 * lists the hits and sends the picked contact back to the handler given to newInstance. The search
 * field, the search key and the search button all lead to doSearch, which posts every view change
 * to a main-looper handler. onDestroyView nulls the views while a search thread may still be
 * running, so each posted runnable returns early when lv is null. onItemClick turns the chosen
 * JSON row into a gguid, a display name and a phone number, sends them to the handler in one
 * message and dismisses the dialog.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.dialog.SelectContactDialogListAdapter;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectDialogFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener {

	static private String FRAGMENT_TAG = ContactSelectDialogFragment.class.getSimpleName();
	static private FileLogger.Logger logger = FileLogger.getLogger(ContactSelectDialogFragment.class.getSimpleName());

	private ListView lv;
	private TextView message;
	private ProgressBar progress;
	private EditText search;

	/**
	 * The handler and position are kept only in fields, so neither is in the bundle Android saves
	 * for the fragment; the title is also put into the arguments bundle.
	 */
	public static ContactSelectDialogFragment newInstance(Handler handler, int position, int titleId) {
		ContactSelectDialogFragment f = new ContactSelectDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleResId", titleId);
		f.handler = handler;
		f.position = position;
		f.titleResId = titleId;
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);
		return f;
	}

	private SelectContactDialogListAdapter adapter;

	private Handler handler;

	private int position;

	private final int TASK_ID_SERVER_ERROR = 0;

	private int titleResId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the field set in newInstance when the arguments hold no title.
		titleResId = getArguments().getInt("titleResId", titleResId);
		if (savedInstanceState != null) {
			logger.d("Saved instance state recovered");
		}
		// The adapter is made once here, before any view exists, and is reused by every search and
		// by the clear button.
		adapter = new SelectContactDialogListAdapter(XRMApplication.getAppContext(), "", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sv = super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.dialog_content_participants, container, false);

		setDialogTitle(resources.getString(titleResId));

		super.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactSelectDialogFragment.this.dismiss();
			}
		});

		lv = (ListView) v.findViewById(R.id.list);
		message = (TextView) v.findViewById(R.id.tvMessage);
		progress = (ProgressBar) v.findViewById(R.id.pbProgress);

		lv.setOnItemClickListener(this);

		// hide the buttons not needed in the ContactSelectDialog
		v.findViewById(R.id.btn_groups).setVisibility(View.GONE);
		v.findViewById(R.id.btn_resources).setVisibility(View.GONE);
		v.findViewById(R.id.btn_users).setVisibility(View.GONE);

		search = (EditText) v.findViewById(R.id.participants_search);
		search.requestFocus();
		// Only key-down of Enter or Search starts a search; returning false leaves the event
		// unconsumed, so the field still gets its normal key handling.
		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_SEARCH:
						doSearch();
						break;
					}
				}
				return false;
			}
		});

		ImageButton clear_btn = (ImageButton) v.findViewById(R.id.participants_clear_btn);
		clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.hideKeyboard();
				adapter.setData(null);
				search.setText("");
				message.setVisibility(View.GONE);
			}
		});

		ImageButton search_btn = (ImageButton) v.findViewById(R.id.participants_search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);
		return sv;
	}

	/**
	 * Bound to the main looper so that runnables posted from the search thread change views on the
	 * UI thread.
	 */
	Handler refresh = new Handler(Looper.getMainLooper());

	/**
	 * Every call starts a new thread, so two quick searches run side by side and each posts its
	 * own result.
	 */
	void doSearch() {
		controller.hideKeyboard();

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Stays true unless the server reports "no-internet-connection"; in that case the
				// network message is shown instead of "no data found".
				boolean isOnline = true;
				try {
					refresh.post(new Runnable() {
						@Override
						public void run() {
							if (lv == null) return;
							lv.setVisibility(View.GONE);
							progress.setVisibility(View.VISIBLE);
							message.setVisibility(View.GONE);
						}
					});
					// If the view was destroyed first, search is null here; the exception is
					// caught below and the posted message is dropped because lv is null.
					final JSONArray jsonArray = serverCalls.getSearchContactList(Binder.getCallingPid(),
							search.getText().toString().trim());
					// A null or empty result array shows "no data found" rather than an empty
					// list.
					if (jsonArray == null || jsonArray.length() <= 0) { // show "No data found"
						showMessage(R.string.no_data_found);
					} else { // show search results
						refresh.post(new Runnable() {
							@Override
							public void run() {
								if (lv == null) return;
								progress.setVisibility(View.GONE);
								adapter.setData(jsonArray);
								lv.setVisibility(View.VISIBLE);
								lv.setAdapter(adapter);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof ServerException
							&& "no-internet-connection".equals(((ServerException) e).getErrorCode())) {
						isOnline = false;
					} else {
						// Any other failure, including a server error with a different code, shows
						// "no data found".
						showMessage(R.string.no_data_found);
					}
				}
				if (!isOnline) {
					showMessage(R.string.no_network);
				}
			}
		};
		thread.start();
	}

	/** Hides the list and the progress bar and shows the text, unless the view is gone by then. */
	private void showMessage(final int textId) {
		refresh.post(new Runnable() {
			@Override
			public void run() {
				if (lv == null) return;
				lv.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				message.setText(getString(textId));
				message.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Each result row is a JSONObject whose "fields" object holds the contact values read by
		// getString.
		JSONObject jsonInPosition = (JSONObject) adapter.getItem(position);
		String keyword = getString(jsonInPosition, Contact.NAME.name);
		String gguid = getString(jsonInPosition, Contact.GGUID.name);
		String compname = getString(jsonInPosition, Contact.COMPNAME.name);
		String forname = getString(jsonInPosition, Contact.CHRISTIANNAME.name);

		String phoneNumber = getPhoneNumber(jsonInPosition);

		Message msg = Message.obtain();
		Bundle b = new Bundle();
		msg.setTarget(handler);
		// 19 is the message code the caller's handler receives; position echoes the value passed
		// to newInstance so the caller can match the reply to its request.
		msg.what = 19;
		b.putInt("position", this.position);
		b.putString("gguid", gguid);

		// name+sur_name, compname
		forname = null == forname ? "" : forname;
		String separatorBeforeKeyword = forname.length() > 0 ? " " : "";
		keyword = null == keyword ? "" : separatorBeforeKeyword + keyword;

		String separatorBeforeCompname = (forname.length() > 0) || (keyword.length() > 0) ? ", " : "";
		compname = null == compname ? "" : separatorBeforeCompname + compname;

		String name = forname + keyword + compname;

		b.putString("fullname", name);
		b.putString("phone_number", phoneNumber);
		msg.setData(b);
		// The handler is null when the fragment was not built by newInstance, so the message is
		// sent only when it has a target.
		if (msg.getTarget() != null) {
			msg.sendToTarget();
		}

		dismiss();
	}

	/**
	 * Returns the named value from the row's "fields" object, or null when the key is absent or
	 * "fields" cannot be read.
	 */
	private String getString(JSONObject jsonInPosition, String fieldName) {
		try {
			if (jsonInPosition.getJSONObject("fields").has(fieldName)) {
				return jsonInPosition.getJSONObject("fields").getString(fieldName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Tries the fields in Contact.phoneNumberPreferenceOrder and returns the first non-empty one,
	 * or null when none has a value.
	 */
	private String getPhoneNumber(JSONObject jsonInPosition) {
		for (String fieldName : Contact.phoneNumberPreferenceOrder) {
			String candidate = getString(jsonInPosition, fieldName);
			if (Utility.isNotEmpty(candidate))
				return candidate;
		}
		return null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Base dismiss handling runs only while controller.isBrowserRunning() is true; otherwise
		// the call does nothing.
		if (controller.isBrowserRunning())
			super.onDismiss(dialog);
		else
			return;
	}


	/**
	 * Sends a message with an optional object or bundle to the given handler. A bundle is set as the message data,
	 * any other object as the message object.
	 * 
	 * @param handler
	 *            the target handler
	 * @param messageID
	 *            the message code
	 * @param obj
	 *            optional bundle or object
	 */
	public void messageToUIThread(Handler handler, int messageID, Object obj) {
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = messageID;
		if (obj != null)
			if (obj instanceof Bundle) {
				message.setData((Bundle) obj);
			} else {
				message.obj = obj;
			}
		message.sendToTarget();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		// Nulling the views is the signal the posted runnables check, so late search results never
		// touch a destroyed layout.
		lv = null;
		message = null;
		progress = null;
		search = null;
	}
}
