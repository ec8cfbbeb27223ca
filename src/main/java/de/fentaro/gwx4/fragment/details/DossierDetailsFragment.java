/*
 * Shows the details of one dossier of a given type as a list, loading its row through cursor
 * loaders. newInstance stores the GGUID and the type in the arguments. onCreate reads the type
 * back. onCreateView builds the list, the footers and the adapter, and starts the first loader
 * once. processCursor then hands the dossier cursor to the adapter and hides the darkened loading
 * overlay. The type is lowercased with the English locale wherever it is used, so it decides both
 * the content path queried and the form-schema key, and loader IDs not handled here fall through
 * to the base class.
 */
package de.fentaro.gwx4.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.provider.entity.Schema;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Fragment that can be used for any dossier.
 */
public class DossierDetailsFragment extends BaseDetailsFragment {

	/**
	 * logging
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(DossierDetailsFragment.class
	        .getSimpleName());

	//key for the dossier type in the arguments and the saved state
	private static String ENTRY_DOSSIER_TYPE = "dossier_type";

	//type of the dossier
	private String dossierType = null;

	/**
	 * @param   dossierGGUID       GGUID to load the data of a dossier
	 * @param   dossierType type of dossier to be shown in the details view.
	 * @return  DossierDetailsFragment-View showing the details of the chosen dossier.
	 */
	public static DossierDetailsFragment newInstance(String dossierGGUID, String dossierType) {
		DossierDetailsFragment newFragment = new DossierDetailsFragment();
		// Arguments are kept by the framework when the fragment is re-created, so the GGUID and
		// type survive there rather than only in fields.
		Bundle args = new Bundle();
		args.putString("ENTRY_GGUID", dossierGGUID);
		args.putString(ENTRY_DOSSIER_TYPE, dossierType);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate");
		// Arguments are read after the saved state, so whenever arguments exist their type
		// replaces the recovered one; with no arguments dossierType ends up null even if a saved
		// value was found.
		if (savedInstanceState != null) {
			dossierType = savedInstanceState.getString(ENTRY_DOSSIER_TYPE);
			logger.d("Saved instance state recovered - dossier type:" + dossierType);
		}
		dossierType = getArguments() != null ? getArguments().getString(ENTRY_DOSSIER_TYPE) : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current type so onCreate can find it in the saved state after re-creation.
		outState.putString(ENTRY_DOSSIER_TYPE, dossierType);
		logger.d("Saving instance state - dossier Type:" + dossierType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

        // The base class view is the outer frame; the inflated details layout v is added into its
        // fragmentContent container just before returning.
        View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView");

		final View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);
		// On phones the in-layout header is hidden and a navigation bar is set up instead; on
		// larger screens the header shows the details label.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else {
	        ((TextView) v.findViewById(R.id.textFragmentName)).setText(R.string.details);
		}

		// Group/Dossier Listview
		list = (ListView) v.findViewById(R.id.listDetails);

		//Create a placeholder at the bottom of the list, so that the last touch-event can get consumed.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		// Both footers are added before setAdapter further down, since older ListView versions
		// reject footers added after an adapter is set.
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			//dossier button
			View footer = inflater.inflate(R.layout.include_dossier_button, null);

	        // The tab controller is fetched now and captured as final so the click listener can
	        // ask it to open the drawer later.
	        final TabController tabCtrlr = getParentTabController();

	        final Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    tabCtrlr.requestDrawerOpen();
                }
            });

			list.addFooterView(footer);
		}

		// Group/Dossier adapter for the listview
		mAdapter = new BaseDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
		logger.d("dossier type: " + dossierType);
		// The initialized flag keeps loaders from being started again when the view is re-created;
		// with a loaded schema the dossier row is fetched directly with ID 19, otherwise ID 16 is
		// started.
		if (!initialized) {
			if (isFormSchemaLoaded()) {
				getLoaderManager().initLoader(19, null, this);
			} else {
				getLoaderManager().initLoader(16, null, this);
			}
			// The overlay stays on until checkHideLoader sees is_loaded set by the dossier cursor.
			setLoaderWithDarkenerOn(true);
			initialized = true;
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.d("onCreateLoader");
		CursorLoader cursorLoader;
		switch (id) {
		case 19:
			logger.d("dossier:" + gguid);

			Uri dossierURI;
			// For a type equal to the email data object type the URI is
			// CONTENT_URI/<type>/<gguid>; for any other type, say "Project", it becomes
			// CONTENT_URI/<dossier object type>/project/<gguid>.
			if (dossierType.toLowerCase(java.util.Locale.ENGLISH).equals(
			        entities.email.getDataObjectType())) {
				final Uri uri = Uri.withAppendedPath(ServerProvider.CONTENT_URI,
				        dossierType.toLowerCase(java.util.Locale.ENGLISH));
				dossierURI = Uri.withAppendedPath(uri, gguid);
			} else {
				final Uri uri = Uri.withAppendedPath(ServerProvider.CONTENT_URI,
				        entities.dossier.getDataObjectType());
				final Uri uri2 = Uri.withAppendedPath(uri,
				        dossierType.toLowerCase(java.util.Locale.ENGLISH));
				dossierURI = Uri.withAppendedPath(uri2, gguid);
			}

			logger.d("dossier uri: " + dossierURI.toString());
			// Besides the GGUID at the end of the URI, the selection also filters on the GGUID
			// column, bound as a parameter.
			cursorLoader = new CursorLoader(getActivity(), dossierURI, null, Dossier.GGUID.name
			        + " = ?", new String[] {
			        gguid
			}, null);
			break;

		case 16:
			// Queries the additional-fields URI for this type, filtered on the data object column
			// equal to the lowercased type.
			final Uri uri = Uri.withAppendedPath(entities.additionalFields.getContentUri(),
			        dossierType.toLowerCase(java.util.Locale.ENGLISH));
			cursorLoader = new CursorLoader(getActivity(), uri, null, Schema.DATA_OBJECT.name
			        + "=?", new String[] {
			        dossierType.toLowerCase(java.util.Locale.ENGLISH)
			}, null);
			break;

		case 8:
			logger.d("schema:" + dossierType);
			// Builds the schema query the same way as the additional-fields one, with the
			// lowercased type both in the path and as the selection argument.
			final Uri schemaUri = Uri.withAppendedPath(entities.schema.getContentUri(),
			        dossierType.toLowerCase(java.util.Locale.ENGLISH));
			logger.d("schema uri: " + schemaUri.toString());
			cursorLoader = new CursorLoader(getActivity(), schemaUri, null, Schema.DATA_OBJECT.name
			        + "=?", new String[] {
			        dossierType.toLowerCase(java.util.Locale.ENGLISH)
			}, null);
			break;

		default:
			return super.onCreateLoader(id, args);
		}
		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// Nothing is handled unless beforeProcessCursor accepts the cursor for this loader ID.
		if (beforeProcessCursor(loaderID, cursor)) {
			switch (loaderID) {
			case 19:
				// is_loaded must be set before checkHideLoader, which only turns the overlay off
				// when it is true; the adapter receives the cursor even when it has no rows.
				is_loaded = true;
				logCursorData(cursor);
				mAdapter.setData(cursor);
				checkHideLoader();
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
			}
		}
	}

	private void checkHideLoader() {
		logger.d("checkHideLoader");
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Clears the adapter's cursor so it no longer holds data the loader is about to release.
		mAdapter.setData(null);
	}

	@Override
	public String getFragmentTitle() {
		return getString(R.string.details);
	}


	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.dossier;
	}

	@Override
	protected String getFormSchemaKey() {
		// Same lowercased form of the type as the URIs use, so the schema key matches the queried
		// data object.
		return dossierType.toLowerCase(java.util.Locale.ENGLISH);
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Three categories with one dossier field each: KEYWORD under details, NOTES under
		// keywords and NOTES2 under notes.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
					new FieldCategory(
							R.string.details,
							Arrays.asList(new Field[] {
								new Field(Dossier.KEYWORD, 16, true, true)
							}),
							null
					),
					new FieldCategory(
							R.string.keywords,
							Arrays.asList(new Field[] {
									new Field(Dossier
											.NOTES, 1, true, true, false, true)
							}),
							null
					),
					new FieldCategory(
							R.string.cform_cat_notizen,
							Arrays.asList(new Field[] {
									new Field(Dossier.NOTES2, 1, false, true)
							}),
							null
					)
				}))
		);
	}
}
