/*
 * Shows one product's fields as a list: keyword, product ID, product group, net price and status,
 * plus a description. onCreateView builds the list, its footers and an adapter, then starts the
 * product loader once, or a schema loader first when the form schema is not yet loaded.
 * processCursor takes the product cursor, sets the header and the title from the keyword, hands
 * the cursor to the adapter, and hides the darkened loading overlay. Loader IDs not handled here
 * fall through to the base class.
 */
package de.fentaro.gwx4.fragment.details;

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
import de.fentaro.gwx4.adapter.typed.details.HVProductDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.HVProduct;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class HVProductDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	private static FileLogger.Logger logger = FileLogger.getLogger(HVProductDetailsFragment.class.getSimpleName());

	public static HVProductDetailsFragment newInstance(String gguid) {
		final HVProductDetailsFragment newFragment = new HVProductDetailsFragment();
		// Only the GGUID is passed on; every instance loads from the product entity.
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
		list.setOnItemClickListener(this);

		// Create a placeholder at the bottom of the list, so that the last touch-event can get consumed.
		final View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		// The placeholder and the phone footer are added before setAdapter, since older ListView
		// versions reject footers added after an adapter is set.
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();

			// dossier button
			View footer = inflater.inflate(R.layout.include_dossier_button, null);

	        // The tab controller is captured as final so the footer button can ask it to open the
	        // drawer.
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

		// Besides the schema and GGUID, the adapter always receives the fixed string "EUR",
		// whatever the product's data holds.
		mAdapter = new HVProductDetailsAdapter(getActivity(), getFormSchema(), gguid, "EUR");
		list.setAdapter(mAdapter);

		if (!initialized) {
		    // With a loaded schema the product row is fetched directly with ID 19, otherwise ID 16
		    // is started; the initialized flag prevents a restart on view re-creation.
		    final int i = isFormSchemaLoaded() ? 19
                : 16;
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}
		// Switched on at every view creation; processCursor turns it off again when the product
		// cursor arrives.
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
			// The URI ends with the GGUID and the selection filters on the GGUID column too, bound
			// as a parameter.
			final Uri URI = Uri.withAppendedPath(entities.hvProduct.getContentUri(),
			        gguid);
			final CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null,
			        HVProduct.GGUID.name + " = ?", new String[] {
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
				// Unlike the email fragment there is no moveToFirst check here, so an empty cursor
				// still reaches the adapter and still lifts the overlay.
				is_loaded = true;
				logCursorData(cursor);
				getHeaderInfo(cursor);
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
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		// Without a first row, neither the title nor the header text changes.
		if (cursor.moveToFirst()) {
			// The keyword becomes the title; only off phones is an empty keyword replaced by the
			// unknown-product label and pushed to the layer name.
			fragmentTitle = CursorUtility.getString(cursor, HVProduct.KEYWORD.name);
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_product);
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
		return entities.hvProduct;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Two categories: general fields, including PRICE_NET, then the description on its own.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
					new FieldCategory(
						R.string.general,
						Arrays.asList(new Field[] {
								new Field(HVProduct.KEYWORD, 0, true, true),
								new Field(HVProduct.PRODUCT_ID, 0, true, true),
								new Field(HVProduct.PRODUCT_GROUP_SV, 0, true, true),
								new Field(HVProduct.PRICE_NET, 15, true, true),
								new Field(HVProduct.STATUS, 0, true, true)
						}),
						null
					),
					new FieldCategory(
						R.string.description,
						Arrays.asList(new Field[] {
							new Field(HVProduct.DESCRIPTION, 1, true, true)
						}),
						null
					)
				}))
		);
	}
}
