/*
 * Base dialog for choosing a template: it inflates a content view with a list, an error text and a
 * progress bar, and clears those views in onDestroyView. Subclasses set `parentItem` and `adapter`
 * in onCreate and override onItemClick, which receives the list clicks. Two handlers are shared
 * with them. `refresh` runs runnables posted from worker threads on the main thread, while
 * `handler` takes error codes sent through messageToUIThread and shows the matching alert dialog.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.dialog.TemplateDialogListAdapter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public abstract class TemplateSelectFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener {
	private static String FRAGMENT_TAG = TemplateSelectFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(TemplateSelectFragment.class.getSimpleName());

	/**
	 * Error codes sent as Message.what and matched in handler.handleMessage.
	 */
	protected final int TASK_ID_SERVER_ERROR = 0;
	protected final int TASK_ID_SDCARD_ERROR = 1;
	protected final int TASK_ID_EBUSY_ERROR = 2;

	/**
	 * Bundle keys written by subclass newInstance methods and read back in their onCreate.
	 */
	protected static String ENTRY_TEMPLATE_TYPE = "template_type";
	protected static String ENTRY_ITEM_GGUID = "item_ggguid";
	protected static String ENTRY_HINTTEXT = "hintText";

	protected ListView templateListView;
	protected TextView errorTextView;
	protected ProgressBar progressBar;
	protected TemplateDialogListAdapter adapter;
	/**
	 * Package-private and set by subclasses in onCreate from their arguments.
	 */
	LinkItem parentItem;

	/**
	 * Bound to the main looper so that runnables posted from background threads touch views on the
	 * UI thread.
	 */
	protected Handler refresh = new Handler(Looper.getMainLooper());
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * fragment. Alerts are shown only while controller.isBrowserRunning() is true, and any
	 * exception while showing one is printed and dropped.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning()) {
				try {
					switch (msg.what) {
					case TASK_ID_SERVER_ERROR:
						logger.e("TASK_ID_SERVER_ERROR");
						showAlertDialog(getString(R.string.error), getString(R.string.server_error_request_not_processed));
						break;

					case TASK_ID_SDCARD_ERROR:
						logger.e("TASK_ID_SDCARD_ERROR");
						showAlertDialog(getString(R.string.error), getString(R.string.no_sdcard));
						break;
					case TASK_ID_EBUSY_ERROR:
						logger.e("TASK_ID_SDCARD_ERROR");
						showAlertDialog(getString(R.string.error), getString(R.string.error_ebusy));
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public TemplateSelectFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);
		View dialogContentView = inflater.inflate(R.layout.dialog_content_templates, container, false);
		setDialogTitle(resources.getString(R.string.select_template));
		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		errorTextView = (TextView) dialogContentView.findViewById(R.id.textMessage);
		progressBar = (ProgressBar) dialogContentView.findViewById(R.id.pbProgress);
		templateListView = (ListView) dialogContentView.findViewById(R.id.list);
		// List clicks go to this fragment's onItemClick, which subclasses override.
		templateListView.setOnItemClickListener(this);
		((ViewGroup) dialogView.findViewById(R.id.dialogContent_fl)).addView(dialogContentView);

		return dialogView;
	}

	/**
	 * Default does nothing; each subclass supplies its own click handling.
	 */
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The base dismissal handling runs only while the browser is running; otherwise the call
		// is skipped.
		if (controller.isBrowserRunning()) {
			super.onDismiss(dialog);
		}
	}

	/**
	 * send a message to the given handler
	 */
	@SuppressWarnings("deprecation")
	public void messageToUIThread(Handler handler, int messageID, Object messageContent) {
		// Takes a pooled message. A Bundle payload goes into its data, any other non-null object
		// into obj, and null sends only the id; sendToTarget queues it on the handler's thread.
		Message message = Message.obtain();

		message.setTarget(handler);
		message.what = messageID;
		if (messageContent != null) {
			if (messageContent instanceof Bundle) {
				message.setData((Bundle) messageContent);
			} else {
				message.obj = messageContent;
			}
		}
		message.sendToTarget();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - " + getFragmentTag());
		// The view references are dropped so that the fragment holds no views once its view
		// hierarchy is gone.
		templateListView = null;
		errorTextView = null;
		progressBar = null;
	}

}
