/*
 * Loads one receipt by its gguid and shows it in a details list by chaining three cursor loads:
 * the receipt row (19), then linked contacts (57), then linked documents (58). Each load is
 * started from processCursor only after the one before it has delivered, and the adapter gets each
 * cursor in turn. Clicks on rows either post an open-contact message to the fragment's handler or
 * open a finished download with an external viewer. The fragment also listens to download events
 * to relabel the preview block, and it cancels the queue entry for its gguid when destroyed.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.GeneralOpenData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.HVReceiptDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.dialog.MarketDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.HVReceipt;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * shows the details of an HV Receipt
 */
public class HVReceiptDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, DownloadEventListener {

	/**
	 * One logger shared by all instances, tagged with the simple class name.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(HVReceiptDetailsFragment.class.getSimpleName());

	// cursors
	protected Cursor contactLinkedToCursor, documentLinkedToCursor;

	/**
	 * Process-wide download queue. Entries are looked up by a row's value on click and by this
	 * fragment's gguid on cancel.
	 */
	private DownloadQueue downloadQueue = DownloadQueue.getInstance();

	/**
	 * Receives the open-contact messages built in onItemClick.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler();

	/**
	 * Create a new instance of this fragment with the gguid set
	 *
	 */
	public static HVReceiptDetailsFragment newInstance(String gguid) {
		// initFragment stores the gguid that every loader query below filters on.
		HVReceiptDetailsFragment newFragment = new HVReceiptDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super builds the outer frame. The details layout inflated next is added into its
		// fragmentContent container at the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		logger.d("onCreateView");

		View v = inflater.inflate(de.fentaro.gwx4.R.layout.fragment_details, container, false);
		initButtons(v);
		ListView list = (ListView) v.findViewById(de.fentaro.gwx4.R.id.listDetails);
		list.setOnItemClickListener(this);

		// The placeholder footer is added before the phone-only dossier footer, so on phones it
		// sits above it.
		View placeHolder = View.inflate(context, de.fentaro.gwx4.R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(de.fentaro.gwx4.R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();

			View footer = inflater.inflate(de.fentaro.gwx4.R.layout.include_dossier_button, null);

			// Captured by the anonymous click listener below, so it must stay effectively final.
			TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button) footer.findViewById(de.fentaro.gwx4.R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(de.fentaro.gwx4.R.color.white));
			btnOpenDossier.setText(de.fentaro.gwx4.R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpen();
				}
			});

			list.addFooterView(footer);
		}

		// The adapter starts empty and is filled only as processCursor hands it the loaded
		// cursors.
		mAdapter = new HVReceiptDetailsAdapter(getActivity(), getFormSchema(), gguid);

		list.setAdapter(mAdapter);

		// Guarded so the first loader is started only once per fragment instance, even when
		// onCreateView runs again.
		if (!initialized) {
			// 19: receipt data loader, 16: form schema loader
			int i = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(i, null, this);

			initialized = true;
		}

		// The darkened loading overlay stays on until checkHideLoader turns it off after the
		// receipt row has been shown.
		setLoaderWithDarkenerOn(true);

		((ViewGroup) view.findViewById(de.fentaro.gwx4.R.id.fragmentContent)).addView(v);

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.d("onCreateLoader");

		CursorLoader cursorLoader;

		switch (id) {
			case 19:
				// The gguid is both appended to the content URI and bound as the selection
				// argument.
				Uri URI = Uri.withAppendedPath(entities.hvReceipt.getContentUri(), gguid);
				cursorLoader = new CursorLoader(getActivity(), URI, null, HVReceipt.GGUID.name + " = ?", new String[] { gguid },
						null);
				break;

			case 57:
				// Contact links for this receipt. This query is started only from case 19 of
				// processCursor.
				cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
						+ " = ?", new String[] { gguid, "RECEIPT", "RECUSTOMER" }, null);
				break;
			case 58:
				cursorLoader = new CursorLoader(getActivity(), entities.documentLinkedTo.getContentUri(), null,
						BaseLinkedToEntity.LINKEDTO.name + " = ?", new String[] { gguid, "RECEIPT" }, null);
				break;
			default:
				// Any other id, such as the form-schema loader 16, is created by the base class.
				return super.onCreateLoader(id, args);
		}

		return cursorLoader;
	}

	/**
	 * processes the data of the cursor load
	 *
	 */
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// The base class can veto processing, in which case the cursor is ignored here.
		if (!beforeProcessCursor(loaderID, cursor))
			return;

		switch (loaderID) {
			case 19:
				// is_loaded is set as soon as the receipt row arrives, so the overlay is hidden
				// without waiting for the contact and document link loads.
				is_loaded = true;
				logCursorData(cursor);

				getHeaderInfo(cursor);

				mAdapter.setData(cursor);
				checkHideLoader();
				// Continues the chain receipt → 57 contacts → 58 documents. Starting each loader
				// from the previous callback keeps the loads in this order.
				getLoaderManager().initLoader(57, null, this);
				break;
			case 57:
				contactLinkedToCursor = cursor;
				((HVReceiptDetailsAdapter) mAdapter).updateCustomerData(cursor);

				getLoaderManager().initLoader(58, null, this);
				break;

			case 58:
				// The preview block gets this fragment, which implements DownloadEventListener, so
				// it can report download events to onCancel, onFinished and onError below.
				documentLinkedToCursor = cursor;
				((HVReceiptDetailsAdapter) mAdapter).addPreviewBlock(documentLinkedToCursor, de.fentaro.gwx4.R.string.receipt_preview,
						getActivity(), this, getFragmentTitle());
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
		}
	}

	/**
	 * Turns the overlay off only once is_loaded is true; otherwise nothing happens.
	 */
	private void checkHideLoader() {
		if (is_loaded)
			setLoaderWithDarkenerOn(false);

	}

	/**
	 * called when the cursor is going to be closed
	 *
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Clears the adapter so it stops using the cursor that is about to be closed.
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows without a tag are ignored. The tag's type decides whether a contact or a document
		// is opened.
		if (view.getTag() != null) {
			if (view.getTag() instanceof TwoRowsData) {
				// bundle is the map for the message
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				// the tag is a TwoRowsData class which contains all the data
				TwoRowsData trd = (TwoRowsData) view.getTag();
				// Contact rows without a gguid do nothing.
				if (trd.getGguid() != null) {
					String gguid = trd.getGguid();

					// Sent to this fragment's BaseDetailsHandler with what = 46 and the gguid
					// under "openingContact".
					msg.setTarget(handler);
					msg.what = 46;
					b.putString("openingContact", gguid);
					b.putString("openingContact", gguid);
					msg.setData(b);

					// sends the message to the handler
					if (msg.getTarget() != null) {
						msg.sendToTarget();
					}
				}
			} else if (view.getTag() instanceof GeneralOpenData) {
				GeneralOpenData data = (GeneralOpenData) view.getTag();
				// A document row opens only when the queue holds a download for the row's value
				// whose task has FINISHED. Unknown or still-running downloads make the click do
				// nothing.
				if (downloadQueue.containsKey(data.getValue()) && downloadQueue.getStatus(data.getValue()) == AsyncTask.Status.FINISHED) {
					File file = downloadQueue.getFile(data.getValue());

					// If the file is null or no longer on disk, the click is silently ignored.
					if (file != null && file.exists()) {
						logger.d("File exists, try to open it...");
						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, downloadQueue.getMimeType(data.getValue()));
						logger.d("mime type: " + downloadQueue.getMimeType(data.getValue()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							MarketDialogFragment dialog = MarketDialogFragment.newInstance();
							dialog.setSearchFor(downloadQueue.getMimeType(data.getValue()));
							dialog.showDialog(controller, fragmentManager);
						}
					}
				}
			}
		}

	}

	/**
	 * get the header info for the fragment
	 *
	 */
	private void getHeaderInfo(Cursor cursor) {

		// Uses the fragment's view field from the base class, not the local variable in
		// onCreateView.
		TextView mainText = (TextView) view.findViewById(de.fentaro.gwx4.R.id.textFragmentName);

		// For a non-empty cursor the title is always the generic unknown-receipt string, and no
		// column is read. An empty cursor leaves the title and header text untouched.
		if (cursor.moveToFirst()) {
			fragmentTitle = getString(de.fentaro.gwx4.R.string.unknown_receipt);

			mainText.setText(de.fentaro.gwx4.R.string.details);
		}

	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.hvReceipt;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Four categories in display order: type, general, customer and sums. Each Field pairs a
		// receipt column with an int kind and two boolean flags, which Field interprets.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(Arrays.asList(
						new FieldCategory(de.fentaro.gwx4.R.string.receipt_type, Arrays.asList(
								new Field(HVReceipt.TYPE, 0, true, true)), null),
						new FieldCategory(de.fentaro.gwx4.R.string.general, Arrays.asList(
								new Field(HVReceipt.STATE, 0, true, true),
								new Field(HVReceipt.COMPANYNAME, 0, true, true),
								new Field(HVReceipt.RECEIPTNUMBER, 0, true, true),
								new Field(HVReceipt.RECEIPTDATE, 6, true, true)),
								null),
								new FieldCategory(de.fentaro.gwx4.R.string.opportunity_customer, Arrays.asList(
										new Field(HVReceipt.CUSTOMER, 0, true, true),
										new Field(HVReceipt.CUSTOMERNUMBER, 0, true, true)), null),
								new FieldCategory(de.fentaro.gwx4.R.string.receipt_sum, Arrays.asList(
										new Field(HVReceipt.AMOUNTNET, 15, true, true), new Field(
												HVReceipt.DISCOUNTED_NET, 15, true, true)),
										null)
						)));
	}

	/**
	 * Cancels the queue entry keyed by this fragment's gguid. Any exception is printed and
	 * swallowed, so onDestroy still reaches super.
	 */
	public void cancelDownload() {
		try {

			if (downloadQueue.containsKey(gguid)) {
				downloadQueue.cancel(gguid, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// callbacks
	@Override
	public void onBegin(String gguid) {}

	/**
	 * Relabels the preview block with the cancelled text. getActivity is null once the fragment is
	 * detached, and then the update is skipped.
	 */
	@Override
	public void onCancel() {
		try {

			FragmentActivity a = getActivity();
			if (a != null) {
				((HVReceiptDetailsAdapter) mAdapter).updatePreviewBlock(a.getString(de.fentaro.gwx4.R.string.doc_cancelled));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress updates are ignored.
	 */
	@Override
	public void onUpdate(int progress) {}

	/**
	 * Switches the preview label to the open action. A later click on that row opens the file
	 * through onItemClick.
	 */
	@Override
	public void onFinished(File file, String gguid) {
		try {

			FragmentActivity a = getActivity();
			if (a != null) {
				((HVReceiptDetailsAdapter) mAdapter).updatePreviewBlock(a.getString(de.fentaro.gwx4.R.string.open_verb));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Exception e, String gguid) {
		// Download errors are delegated to the base class handler.
		onDownloadTaskError(e, gguid);
	}

	@Override
	public void onDestroy() {
		logger.d("onDestroy");
		// The download is cancelled before super.onDestroy, so the queue stops work for a fragment
		// that is going away.
		cancelDownload();
		super.onDestroy();
	}

}
