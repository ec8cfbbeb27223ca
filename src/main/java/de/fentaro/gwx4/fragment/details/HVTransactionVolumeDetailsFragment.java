/*
 * Shows one transaction-volume record together with its linked customer and partner contacts.
 * onCreateView starts one first loader: 19 for the record, or 16 through the base class when the
 * form schema is missing. The loaders then run as a chain. The record result starts 61 for
 * customer links, whose result starts 62 for partner links, and only the 62 result sets is_loaded
 * and removes the darkener. Clicks on rows tagged with a contact gguid post an open-contact
 * message to the shared handler.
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
import de.fentaro.gwx4.adapter.datas.TitleValueDataWithArrow;
import de.fentaro.gwx4.adapter.typed.details.HVTransactionVolumeDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class HVTransactionVolumeDetailsFragment extends BaseDetailsFragment
        implements
        AlertDialogFragmentListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static FileLogger.Logger logger = FileLogger.getLogger(HVTransactionVolumeDetailsFragment.class
            .getSimpleName());
    /**
     * Target of the open-contact messages built in onItemClick.
     */
    private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler();

    /**
     * Builds the fragment and passes the record id to initFragment before the fragment is
     * attached.
     */
    public static HVTransactionVolumeDetailsFragment newInstance(String gguid) {
        HVTransactionVolumeDetailsFragment newFragment = new HVTransactionVolumeDetailsFragment();

        newFragment.initFragment(gguid);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns the outer view holding the list; the detail layout inflated next
        // is attached to its fragmentContent container at the end.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);

        ListView list = (ListView) view.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        // Placeholder footer first, so on phones the dossier footer added below sits after it.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);
            // The tab controller is captured once; the dossier button opens the drawer through
            // this instance.
            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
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

        // The adapter receives the fixed string "EUR" as its fourth argument, and each view
        // creation replaces the previous adapter while the loaders start only once.
        mAdapter = new HVTransactionVolumeDetailsAdapter(getActivity(), getFormSchema(), gguid, "EUR");
        list.setAdapter(mAdapter);

        // The initialized flag keeps a recreated view from restarting the chain; id 16 is created
        // and processed by the base class.
        if (!initialized) {
            int loaderId = isFormSchemaLoaded() ? 19
                    : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }
        // The darkener stays on through all three loaders of the chain.
        setLoaderWithDarkenerOn(true);
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");
        CursorLoader cursorLoader;
        switch (id) {
            case 19: {
                // The record gguid is appended to the content URI and also bound as the selection
                // argument for the GGUID column.
                Uri URI = Uri.withAppendedPath(entities.hvTransactionVolume.getContentUri(), gguid);
                cursorLoader = new CursorLoader(getActivity(), URI, null,
                        HVTransactionVolume.GGUID.name + " = ?", new String[] { gguid }, null);
                break;
            }
            // Customer links: contact linked-to rows pointing at this record with the attribute
            // TRSVOLCUSTOMER.
            case 61:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name
                                + " = 'TRSVOLCUSTOMER'", new String[]{
                        gguid, "TRANSACTION_VOLUME", "TRSVOLCUSTOMER"}, null);
                break;
            // Partner links: the same query with the attribute TRSVOLPARTNER.
            case 62:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name
                                + " = 'TRSVOLPARTNER'", new String[]{
                        gguid, "TRANSACTION_VOLUME", "TRSVOLPARTNER"}, null);
                break;
            default:
                return super.onCreateLoader(id, args);
        }
        return cursorLoader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // Nothing is processed unless beforeProcessCursor accepts this loader result.
        if (beforeProcessCursor(loaderID, cursor)) {
            switch (loaderID) {
                case 19:
                    logCursorData(cursor);
                    getHeaderInfo(cursor);
                    mAdapter.setData(cursor);
                    // Starting 61 only here keeps the order record, then customers, then partners.
                    getLoaderManager().initLoader(61, null, this);
                    break;
                case 61:
                    ((HVTransactionVolumeDetailsAdapter) mAdapter).updateData(cursor, "TRSVOLCUSTOMER");
                    getLoaderManager().initLoader(62, null, this);
                    break;
                case 62:
                    // is_loaded is set only here, so the darkener goes away after the last loader
                    // of the chain; if 61 or 62 never delivers, it stays on.
                    is_loaded = true;
                    ((HVTransactionVolumeDetailsAdapter) mAdapter).updateData(cursor, "TRSVOLPARTNER");
                    checkHideLoader();
                    break;
                default:
                    super.processCursor(loaderID, cursor);
                    break;
            }
        }
    }

    private void checkHideLoader() {
        // Turns the darkener off only once the partner links have been processed.
        if (is_loaded)
            setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Every reset clears the adapter's main data, whichever loader it belongs to.
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the row view's tag is read, not the adapter item, so untagged rows and footers do
        // nothing.
        if (view.getTag() != null) {
            Message msg = Message.obtain();
            Bundle b = new Bundle();
            String gguid = null;
            if (view.getTag() instanceof TitleValueDataWithArrow) {
                TitleValueDataWithArrow tvd = (TitleValueDataWithArrow) view.getTag();
                gguid = tvd.getGguid();
                logger.d("item click titlevaluedata");
                // A tagged row without a gguid is only logged, and the later null check keeps its
                // empty message from being sent.
                if (gguid != null) {
                    msg.setTarget(handler);
                    // Message code 46 goes to the shared handler with the contact gguid under the
                    // key openingContact.
                    msg.what = 46;
                    b.putString("openingContact", gguid);
                    b.putString("openingContact", gguid);
                } else
                    logger.d("No gguid for selected item! Probably caused by server-side problem.");
            }

            if (gguid != null) {
                msg.setData(b);
                if (msg.getTarget() != null)
                    msg.sendToTarget();
            }
        }
    }

    /**
     * Sets fragmentTitle from the KEYWORD column. On tablets an empty value is replaced by a
     * fallback string and used as the layer name, while phones keep the raw value. With an empty
     * cursor nothing changes.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, "KEYWORD");

            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle))
                    fragmentTitle = getString(R.string.unknown_transaction_volume);

                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            }
            mainText.setText(R.string.details);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.hvTransactionVolume;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // One general category with seven fields: article, customer, partner and significant get
        // 0, unit and total net price get 15 and quantity gets 10, each passed to Field as given.
        return new FormSchema(getFormSchemaKey(),
                new ArrayList<FieldCategory>(Arrays.asList(

                        new FieldCategory(R.string.general, Arrays.asList(
                                new Field(HVTransactionVolume.ARTICLE, 0, true, true),
                                new Field(HVTransactionVolume.CUSTOMER, 0, true, true),
                                new Field(HVTransactionVolume.PARTNER, 0, true, true),
                                new Field(HVTransactionVolume.SIGNIFICANT, 0, true, true),
                                new Field(HVTransactionVolume.UNIT_PRICE_NET,
                                        15, true, true),
                                new Field(HVTransactionVolume.QUANTITY, 10, true, true),
                                new Field(HVTransactionVolume.TOTAL_PRICE_NET,
                                        15, true, true)
                        ), null)))
        );
    }
}
