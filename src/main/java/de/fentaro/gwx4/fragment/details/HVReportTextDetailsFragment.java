/*
 * Loads one report text by gguid and shows its fields in a details list by chaining three loads:
 * the report text row (19), recipient contact links (59) and source-object contact links (60).
 * Each load is started from processCursor of the previous one, and the loading overlay is hidden
 * only after the last one. The header title comes from the KEYWORD column, with a string fallback
 * and a layer rename on tablets only. Tapping a row tagged with TwoRowsData posts an open-contact
 * message to the fragment's handler.
 */
package de.fentaro.gwx4.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.HVReportTextDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.HVReportText;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * shows the details of an HV Report Text
 */
public class HVReportTextDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * One logger shared by all instances, tagged with the simple class name.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(HVReportTextDetailsFragment.class.getSimpleName());

	/**
	 * Receives the open-contact messages built in onItemClick.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler();

	/**
	 * Create a new instance of this fragment with the gguid set
	 *
	 */
	public static HVReportTextDetailsFragment newInstance(String gguid) {
		HVReportTextDetailsFragment newFragment = new HVReportTextDetailsFragment();
		// Stores the gguid that every loader query below filters on.
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		logger.d("onCreateView");

		View v = inflater.inflate(de.fentaro.gwx4.R.layout.fragment_details, container, false);
		initButtons(v);
		// The list is looked up in the frame returned by super.onCreateView. The inflated layout v
		// is attached to that frame's fragmentContent at the end.
		ListView list = (ListView) view.findViewById(de.fentaro.gwx4.R.id.listDetails);
		list.setOnItemClickListener(this);

		View placeHolder = View.inflate(context, de.fentaro.gwx4.R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(de.fentaro.gwx4.R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();

			View footer = inflater.inflate(de.fentaro.gwx4.R.layout.include_dossier_button, null);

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

		// The adapter starts empty and is filled step by step as each loader delivers.
		mAdapter = new HVReportTextDetailsAdapter(getActivity(), getFormSchema(), gguid);

		list.setAdapter(mAdapter);

		// Guarded so the first loader is started only once per fragment instance, even when the
		// view is recreated.
		if (!initialized) {
			// 19: report text data loader, 16: form schema loader
			int i = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(i, null, this);

			initialized = true;
		}

		// The overlay stays on until case 60 sets is_loaded and calls checkHideLoader.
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
				// The gguid is both appended to the URI and bound as the selection argument.
				Uri URI = Uri.withAppendedPath(entities.hvReportText.getContentUri(), gguid);
				cursorLoader = new CursorLoader(getActivity(), URI, null, HVReportText.GGUID.name + " = ?", new String[] { gguid },
						null);
				break;

			case 59:
				// Recipient links, restricted to the fixed attribute REPORTTXT_RECP within the
				// selection string.
				cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
						+ " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'REPORTTXT_RECP'", new String[] { gguid,
						"REPORTTEXT", "REPORTTXT_RECP" }, null);
				break;

			case 60:
				// Source-object links, filtered the same way but with the attribute
				// REPORTTXT_SRCOB.
				cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
						+ " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'REPORTTXT_SRCOB'", new String[] { gguid,
						"REPORTTEXT", "REPORTTXT_SRCOB" }, null);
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
				// Unlike the receipt fragment, is_loaded is not set here, so the overlay stays on
				// until the link loads finish.
				logCursorData(cursor);

				getHeaderInfo(cursor);

				mAdapter.setData(cursor);
				// Continues the chain 19 → 59 → 60. Each loader is started only from the previous
				// callback.
				getLoaderManager().initLoader(59, null, this);
				break;
			case 59:
				((HVReportTextDetailsAdapter) mAdapter).updateRecipientData(cursor);

				getLoaderManager().initLoader(60, null, this);
				break;
			case 60:
				// This is the last load in the chain, so is_loaded is set here and the overlay is
				// hidden only after all three loads have been processed.
				is_loaded = true;
				((HVReportTextDetailsAdapter) mAdapter).addLinkedToList(cursor, "REPORTTXT_SRCOB");

				checkHideLoader();

				break;

			default:
				super.processCursor(loaderID, cursor);
				break;
		}
	}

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

		// A message is built for any tagged row, but a target is set only for TwoRowsData tags.
		// For any other tag the target stays null, so nothing is sent.
		if (view.getTag() != null) {
			// bundle is the map for the message
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			// the tag is a TwoRowsData class which contains all the data
			if (view.getTag() instanceof TwoRowsData) {
				TwoRowsData trd = (TwoRowsData) view.getTag();
				String gguid = trd.getGguid();

				// Sent to this fragment's BaseDetailsHandler with what = 46 and the row's gguid
				// under "openingContact".
				msg.setTarget(handler);
				msg.what = 46;
				b.putString("openingContact", gguid);
				b.putString("openingContact", gguid);
			}
			msg.setData(b);
			// sends the message to the handler
			if (msg.getTarget() != null) {
				msg.sendToTarget();
			}
		}
	}

	/**
	 * get the header info for the fragment
	 *
	 */
	private void getHeaderInfo(Cursor cursor) {

		TextView mainText = (TextView) view.findViewById(de.fentaro.gwx4.R.id.textFragmentName);

		// The title is read from the KEYWORD column. Only on tablets is an empty title replaced by
		// the unknown-report-text string and the layer, if any, renamed. On phones the raw value
		// is kept even when empty.
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, "KEYWORD");
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(de.fentaro.gwx4.R.string.unknown_report_text);
				}
				if (getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			}

			// The header label is set only for a non-empty cursor.
			mainText.setText(de.fentaro.gwx4.R.string.details);
		}

	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.hvReportText;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Four categories in display order: recipient, report text, status and reported about.
		// "TEXT" and "REPORTED_ABOUT" are given as plain column-name strings rather than
		// HVReportText constants.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(Arrays.asList(
						new FieldCategory(de.fentaro.gwx4.R.string.recipient, Arrays.asList(new Field(HVReportText.RECIPIENT, 0,
								true, true)), null), new FieldCategory(de.fentaro.gwx4.R.string.report_text, Arrays.asList(
								new Field("TEXT", 1, true, true)), null), new FieldCategory(de.fentaro.gwx4.R.string.status,
								Arrays.asList(new Field(HVReportText.CONTACTDATE, 5, true, true), new Field(
										HVReportText.FINISHED, 8, true, true), new Field(HVReportText.REPORTED,
										8, true, true), new Field(HVReportText.REPORTED_DATE, 5,
										true, true)), null), new FieldCategory(de.fentaro.gwx4.R.string.reported_about, Arrays.asList(
								new Field("REPORTED_ABOUT", 0, true, true)), null))));
	}
}
