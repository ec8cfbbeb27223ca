/*
 * Shows one email's fields as a list and lets the user download and open its attachments.
 * onCreateView builds the list and adapter and starts the email loader, or a schema loader first.
 * processCursor reads whether the email is a form email, sets the header and title, and fills the
 * adapter. Tapping a button row starts a download task registered in the shared DownloadQueue
 * under the email's GGUID, with this fragment as its listener; onFinished parses the downloaded
 * file into attachment entries for the adapter. Tapping a file-link row opens the local file in
 * another app by MIME type, and the loading overlay covers both loading and downloading.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import de.fentaro.gwx4.adapter.datas.ButtonData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.FileLinkData;
import de.fentaro.gwx4.adapter.typed.details.EmailDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.dialog.MarketDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.details.Email;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.MailAttachmentParser;
import de.fentaro.gwx4.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class EmailDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, DownloadEventListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(EmailDetailsFragment.class
	        .getSimpleName());

	/**
	 * True only when the ISFORMEMAIL column text is exactly "true"; "TRUE", "1" or null all give
	 * false because equals is case-sensitive.
	 */
	private boolean isFormEmail;

	/**
	 * API to create a new EmailDetailsFragment instance.
	 * 
	 * @param gguid GGUID to identify the email that should be shown in the details view
	 * @return EmailDetailsFragment instance
	 */
	public static EmailDetailsFragment newInstance(String gguid) {
		final EmailDetailsFragment newFragment = new EmailDetailsFragment();
		// Unlike the dossier fragment, only the GGUID is passed on and no type is needed, since
		// every instance loads from the email entity.
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView");

		final View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);

		// Group/Dossier Listview
		final ListView list = (ListView) v.findViewById(R.id.listDetails);
		// Row taps go to onItemClick, which chooses the action from the type of the row's Data
		// object.
		list.setOnItemClickListener(this);

		// Create a placeholder at the bottom of the list, so that the last touch-event can get consumed.
		final View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();

			// dossier button
			View footer = inflater.inflate(R.layout.include_dossier_button, null);

	        final TabController tabCtrlr = getParentTabController();

	        final Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabCtrlr.requestDrawerOpen();
                }
            });
            
			list.addFooterView(footer);
		}

		mAdapter = new EmailDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);

		if (!initialized) {
			// With a loaded schema the email row is fetched directly with ID 19, otherwise ID 16
			// is started; the initialized flag keeps this from repeating on view re-creation.
			final int i = isFormSchemaLoaded() ? 19
			        : 16;
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}
		// The overlay is switched on outside the initialized check, so it appears on every view
		// creation and is turned off once processCursor handles a row for ID 19.
		setLoaderWithDarkenerOn(true);

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.d("onCreateLoader");
		Loader<Cursor> loader;
		switch (id) {
		case 19:
			// The URI ends with the GGUID and the selection filters on the GGUID column as well,
			// bound as a parameter.
			final Uri URI = Uri.withAppendedPath(entities.email.getContentUri(), gguid);
			final CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null,
			        Email.GGUID.name + " = ?", new String[] {
			                gguid
			        }, null);
			loader = cursorLoader;
			break;
		default:
			loader = super.onCreateLoader(id, args);
			break;
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		if (beforeProcessCursor(loaderID, cursor)) {
			switch (loaderID) {
			case 19:
				is_loaded = true;
				// An empty cursor leaves the flag, the header, the adapter and the overlay as they
				// were.
				if (cursor.moveToFirst()) {
					final String str = CursorUtility.getString(cursor, Email.ISFORMEMAIL.name);
					if (str != null && str.equals("true")) {
						isFormEmail = true;
					} else {
						isFormEmail = false;
					}
					((EmailDetailsAdapter) mAdapter).setIsFormEmail(isFormEmail);

					logCursorData(cursor);
					getHeaderInfo(cursor);
					mAdapter.setData(cursor);
					checkHideLoader();
				}
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
			}
		}
	}

	private void checkHideLoader() {
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		// A ButtonData row starts the attachment download; a FileLinkData row opens its file; any
		// other row type does nothing.
		final Data data = (Data) mAdapter.getItem(position);
		if (data instanceof ButtonData) {
			downloadAttachments();
		} else if (data instanceof FileLinkData) {
			final String pathStr = ((FileLinkData) data).getPath();
			final String mimeType = ((FileLinkData) data).getMimeType();
			if (pathStr != null) {
				final File file = new File(pathStr);
				// A missing path or a file that does not exist on disk is ignored silently.
				if (file != null && file.exists()) {
					final Uri path = Uri.fromFile(file);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, mimeType);
					// The viewer is started in a new task so it runs apart from this app's back
					// stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						final MarketDialogFragment dialog = MarketDialogFragment.newInstance();
						dialog.setSearchFor(mimeType);
						dialog.showDialog(controller, fragmentManager);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void getHeaderInfo(Cursor cursor) {
		// Uses the fragment's root view, so the header text view must already be inflated when
		// this runs.
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		if (cursor.moveToFirst()) {
			// The subject becomes the title; only off phones is an empty subject replaced by the
			// unknown-email label and pushed to the layer name, so on phones the title may stay
			// empty or null.
			fragmentTitle = CursorUtility.getString(cursor, Email.SUBJECT.name);
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_email);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.email;
	}

	@Override
	public String getFragmentTitle() {
		String title = null;
		// getString needs an attached context, so a detached fragment returns null instead of the
		// email label.
		if (!isDetached()) {
			title = getString(R.string.email);
		}
		return title;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Three categories: subject, sender, recipients and send date; then the body; then the
		// has-attachments field.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
					new FieldCategory(
						"",
						Arrays.asList(new Field[] {
							new Field(Email.SUBJECT, 0, true, true),
							new Field(Email.XFROM, 0, true, true),
							new Field(Email.XTO, 0, true, true),
							new Field(Email.SENDDATE, 5, true, true)
						}),
						null
					),
					new FieldCategory(
						R.string.cform_cat_body,
						Arrays.asList(new Field[] {
							new Field(Email.BODY, 1, true, true)
						}),
						null
					),
					new FieldCategory(
						R.string.cform_cat_attachments,
						Arrays.asList(new Field[] {
							new Field(Email.HASATTACHMENTS, 0, true, true)
						}),
						null
					)
				}))
		);
	}

	private void downloadAttachments() {
		// The task is put into the shared DownloadQueue under this email's GGUID, and its listener
		// is set before execute so every callback reaches this fragment.
		final ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(getActivity(),
		        5);
		final DownloadQueue downloadQueue = DownloadQueue.getInstance();
		downloadQueue.put(gguid, dt);
		dt.setDownloadEventListener(this);
		dt.execute(new String[] {
		        gguid, "", "file"
		});

		// The overlay covers the list until onFinished or onCancel turns it off.
		setLoaderWithDarkenerOn(true);
	}

	@Override
	public void onBegin(String gguid) {
	}

	@Override
	public void onCancel() {
		// A cancelled download only lifts the overlay; the adapter is left unchanged.
		setLoaderWithDarkenerOn(false);
	}

	@Override
	public void onUpdate(int progress) {
	}

	@Override
	public void onFinished(File file, String gguid) {
		try {
			// The attachments are parsed into the downloaded file's directory and handed to the
			// adapter, which is then told to redraw; a null or missing file adds nothing.
			if (file != null && file.exists()) {
				final MailAttachmentParser parser = new MailAttachmentParser(file);
				((EmailDetailsAdapter) mAdapter).setAttachments(parser
				        .parseOnCompletion(file.getParentFile()));
				mAdapter.notifyDataSetChanged();
			}
		} finally {
			// In a finally block so the overlay is lifted even when parsing throws.
			setLoaderWithDarkenerOn(false);
		}

	}

	@Override
	public void onError(Exception e, String gguid) {
		// Error handling is delegated to the base class with the exception and GGUID of the failed
		// download.
		onDownloadTaskError(e, gguid);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.objtype_email;
	}
}
