/*
 * Lists the report templates available for an item type and downloads the report that the chosen
 * template produces for the parent item, then opens it in a viewer app. The template fetch follows
 * the same worker-thread and `refresh` handler pattern as the questionnaire dialog, without the
 * delay and queried by type only. A click registers a DownloadTask in the shared DownloadQueue and
 * listens for its events. onFinished opens the file with ACTION_VIEW using the queue's MIME type,
 * and onError turns the exception into a handler message that shows an alert.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.dialog.TemplateDialogListAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.JsonDataHolder;
import de.fentaro.gwx4.util.JsonUtility;
import de.fentaro.gwx4.util.LinkItem;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;

public class ReportTemplateSelectFragment extends TemplateSelectFragment implements AdapterView.OnItemClickListener, DownloadEventListener {
	private static String FRAGMENT_TAG = ReportTemplateSelectFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(ReportTemplateSelectFragment.class.getSimpleName());

	public ReportTemplateSelectFragment() {
	}
	
	public static ReportTemplateSelectFragment newInstance(final String type, final String itemgguid) {
		ReportTemplateSelectFragment obj = new ReportTemplateSelectFragment();
		Bundle args = new Bundle();
		args.putString(ENTRY_TEMPLATE_TYPE, type);
		args.putString(ENTRY_ITEM_GGUID, itemgguid);
		obj.setArguments(args);
		obj.setFragmentTag(FRAGMENT_TAG);
		return obj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			logger.d("Saved instance state recovered");
		}

		if (getArguments() != null) {
			String type = getArguments().getString(ENTRY_TEMPLATE_TYPE);
			String itemgguid = getArguments().getString(ENTRY_ITEM_GGUID);
			// Here the LinkItem is built directly from the gguid text and type.
			parentItem = new LinkItem(itemgguid, type);
		}

		// get a list of all available ReportTemplates for the selected type
		Thread worker = new Thread() {
			public void run() {
				try {
					int iConnectionID = Binder.getCallingPid();
					// Templates are requested by the parent's type alone; a null or empty result
					// shows the "no report templates" message.
					JSONArray result = serverCalls.getReportTemplateFromWebservice(iConnectionID, parentItem.getType());
					if (result != null && result.length() > 0) {
						refresh.post(createFillListRunnable(result));
					} else {
						refresh.post(createErrorRunnable(R.string.no_report_templates_available));
					}
				} catch (Exception ex) {
					refresh.post(createErrorRunnable(R.string.error));
				}
			}
		};
		worker.start();

		adapter = new TemplateDialogListAdapter(XRMApplication.getAppContext(), parentItem.getGguidAsText(), this);
	}

	private Runnable createFillListRunnable(final JSONArray jsonArray) {
		if (!isAttachedToActivity()) {
			return null;
		}

		return new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				adapter.setData(JsonUtility.jsonArrayToSortedList(jsonArray));
				templateListView.setAdapter(adapter);
			}
		};
	}

	private Runnable createErrorRunnable(final int errorMessageId) {
		if (!isAttachedToActivity()) {
			return null;
		}

		return new Runnable() {
			public void run() {
				errorTextView.setVisibility(View.VISIBLE);
				errorTextView.setText(errorMessageId);
				progressBar.setVisibility(View.GONE);
			}
		};
	}

	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		String reportName = ((JsonDataHolder) adapter.getItem(position)).getKeyword();
		Gguid itemTemplateGguid = ((JsonDataHolder) adapter.getItem(position)).getGguid();
		((TemplateDialogListAdapter) adapter).selectedgguid =  itemTemplateGguid.idAsText;

		// Disables the adapter so that no further entry can be picked while the download runs.
		adapter.setEnabled(false);

		// Download key made of parent gguid and template gguid, e.g. parent "P" and template "T"
		// give "P/T"; it is both the queue key and the first task parameter.
		String templateGgguidWithGgguid = parentItem.getGguidAsText() + "/" + itemTemplateGguid.idAsText;

		// The download starts only when the clicked entry has both a keyword and a gguid.
		if (reportName != null && itemTemplateGguid != null) {
			ServerCalls.DownloadTask downloadtask = new ServerCalls.DownloadTask(getActivity(), 3);
			DownloadQueue downloadQueue = DownloadQueue.getInstance();
			// The task is put into the singleton queue before it executes; onFinished later asks
			// the same queue for the MIME type using the gguid the callback reports.
			downloadQueue.put(templateGgguidWithGgguid, downloadtask);
			downloadtask.setDownloadEventListener(this);
			// Parameters in order: download key, an empty string, the report name as the file
			// name, and the parent's type.
			downloadtask.execute(new String[] { templateGgguidWithGgguid, "", reportName, parentItem.getType() });
		}
	}

	@Override
	public void onBegin(String gguid) {
	}

	@Override
	public void onUpdate(int progress) {
	}

	@Override
	public void onFinished(File file, String gguid) {
		// Only an existing file is opened; a null or missing file leaves the dialog open with no
		// further action.
		if (file != null && file.exists()) {
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			DownloadQueue downloadQueue = DownloadQueue.getInstance();
			intent.setDataAndType(path, downloadQueue.getMimeType(gguid));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				MarketDialogFragment marketDialog = MarketDialogFragment.newInstance();
				marketDialog.setSearchFor(downloadQueue.getMimeType(gguid));
	    		marketDialog.showDialog(controller, fragmentManager);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				// Runs after the viewer starts, after the market dialog is shown and after an
				// IllegalStateException, so the dialog closes in each case.
				dismiss();
			}
		}
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onError(Exception ex, String gguid) {
		// A FileNotFoundException whose message contains "EBUSY" maps to the busy error, any other
		// FileNotFoundException to the SD card error, and every other exception to the server
		// error; the handler shows the alert.
		if (ex instanceof FileNotFoundException) {
			if ((ex.getMessage() != null) && (ex.getMessage().contains("EBUSY"))) {
				messageToUIThread(handler, TASK_ID_EBUSY_ERROR, null);
			} else {
				messageToUIThread(handler, TASK_ID_SDCARD_ERROR, null);
			}
		} else {
			messageToUIThread(handler, TASK_ID_SERVER_ERROR, null);
		}
		dismiss();
	}
}
