/*
 * Shows the details of one shorthand-text record in a list, then adds the records linked to it.
 * onCreateView builds the list and adapter and starts one first loader: the record loader 19, or
 * loader 16, which the base class handles, when the form schema is not loaded yet. When the record
 * cursor arrives, processCursor fills the header and adapter. It then starts loader 64 for
 * referenced objects, and loader 63 for the primary object only when the record names a primary
 * object type. Item clicks either open a new layer for a linked object or post an open-contact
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
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.ObjectDetailsLinkData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.HVShortHandTextDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.HVShorthandText;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class HVShortHandTextDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static FileLogger.Logger logger = FileLogger.getLogger(HVShortHandTextDetailsFragment.class
            .getSimpleName());
    /**
     * Primary object type read from the record row in processCursor; loader 63 is started only
     * once this is non-null, and its result reaches the adapter together with this value.
     */
    private String primaryObjectType;
    /**
     * Target of the open-contact messages built in onItemClick; how they are handled is up to
     * BaseDetailsFragment.
     */
    private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler();

    /**
     * Builds the fragment and passes the record id to initFragment before the fragment is
     * attached.
     */
    public static HVShortHandTextDetailsFragment newInstance(String gguid) {
        HVShortHandTextDetailsFragment newFragment = new HVShortHandTextDetailsFragment();

        newFragment.initFragment(gguid);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns the outer view holding the list; the detail layout inflated next
        // is attached to its fragmentContent container only at the end of this method.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);

        ListView list = (ListView) view.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        // The placeholder footer is added first, so on phones the dossier button footer sits below
        // it.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);
            // The tab controller is captured once here; the button's click opens the drawer
            // through this same instance.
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

        // A new adapter is created on every view creation, while the loaders below are started
        // only once per fragment instance.
        mAdapter = new HVShortHandTextDetailsAdapter(getActivity(), getFormSchema(), gguid);
        list.setAdapter(mAdapter);

        // The initialized flag keeps a recreated view from restarting the loaders; id 16 is
        // created and processed by the base class, since neither switch here has a case for it.
        if (!initialized) {
            int loaderId = isFormSchemaLoaded() ? 19
                    : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }
        // The darkener stays on until the record result sets is_loaded and checkHideLoader turns
        // it off.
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
                // The record gguid is appended to the content URI and also bound as the only
                // selection argument for the GGUID column.
                Uri URI = Uri.withAppendedPath(entities.hvShorthandText.getContentUri(), gguid);
                cursorLoader = new CursorLoader(getActivity(), URI, null,
                        HVShorthandText.GGUID.name + " = ?", new String[] { gguid }, null);
                break;
            }
            // Link rows in the base linked-to table that point at this record with the attribute
            // SHORTPRIMOBJ.
            case 63:
                cursorLoader = new CursorLoader(getActivity(), entities.baseLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name
                                + " = 'SHORTPRIMOBJ'", new String[]{
                        gguid, "shorthandtext", "SHORTPRIMOBJ", primaryObjectType}, null);
                break;
            // Referenced objects: link rows in the contact linked-to table that point at this
            // record with the attribute SHORTREFOBJECTS.
            case 64:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name
                                + " = 'SHORTREFOBJECTS'", new String[]{
                        gguid, "shorthandtext", "SHORTREFOBJECTS"}, null);
                break;
            // Any other id, including 16, is created by the base class.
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
                    // Setting is_loaded before checkHideLoader turns the darkener off as soon as
                    // the main record arrives, without waiting for loaders 63 or 64.
                    is_loaded = true;
                    logCursorData(cursor);
                    getHeaderInfo(cursor);
                    mAdapter.setData(cursor);
                    checkHideLoader();
                    // Example: a record with a primary object type starts both 63 and 64, while a
                    // record without one, or an empty cursor, starts only 64.
                    if (cursor.moveToFirst()) {
                        primaryObjectType = CursorUtility.getString(cursor, HVShorthandText.PRIMARYOBJECTTYPE.name);
                        if (primaryObjectType != null)
                            getLoaderManager().initLoader(63, null, this);
                    }

                    // LoaderManager.initLoader reuses an existing loader with the same id, so a
                    // repeated delivery of loader 19 does not create a second link loader.
                    getLoaderManager().initLoader(64, null, this);
                    break;
                case 63:
                    if (cursor.moveToFirst()) {
                        // Only the first link row is used, and its gguid is read under the record
                        // entity's GGUID column name.
                        String primaryObjectGguid = CursorUtility.getString(cursor, HVShorthandText.GGUID.name);
                        ((HVShortHandTextDetailsAdapter) mAdapter).setPrimaryObject(primaryObjectGguid, primaryObjectType);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 64:
                    ((HVShortHandTextDetailsAdapter) mAdapter).addLinkedToList(cursor);
                    break;
                default:
                    super.processCursor(loaderID, cursor);
                    break;
            }
        }
    }

    /**
     * Turns the darkener off only after the main record has been processed; earlier calls leave it
     * on.
     */
    private void checkHideLoader() {
        if (is_loaded)
            setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Every reset, whichever loader it belongs to, clears the adapter's main data.
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is used directly as the adapter index.
        Data data = (Data) mAdapter.getItem(position);

        if (data instanceof ObjectDetailsLinkData) {
            TabController tabController = getParentTabController();
            if (tabController != null) {
                String objectType = ((ObjectDetailsLinkData) data).getObjectType();
                // gguid2 wraps this fragment's own record id and only supplies the phone layer
                // name, while gguid is the clicked object's id that the details and dossier
                // fragments open.
                Gguid gguid2 = new Gguid(this.gguid);
                Gguid gguid = new Gguid(((ObjectDetailsLinkData) data).getGguid());

                ObjectType gwObjectType = ObjectType.fromString(objectType);

                // The new layer stacks the clicked object's details, a darkener and its dossier;
                // on tablets it is named after the clicked row's title.
                LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
                        .with(FragmentFactory.details(gguid)).with((LeftFragmentBuilder) FragmentFactory.darkener())
                        .with(FragmentFactory.dossier(gguid))
                        .nameOnPhone(gguid2.idAsText).nameOnTablet(data.getTitle()).build().create().open();
            }
        } else {
            // Other rows act only when their view carries a TwoRowsData tag; with any other tag
            // the message keeps no target and is not sent.
            if (view.getTag() != null) {
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                if (view.getTag() instanceof TwoRowsData) {
                    TwoRowsData trd = (TwoRowsData) view.getTag();
                    String gguid = trd.getGguid();
                    msg.setTarget(handler);
                    // Message code 46 goes to the shared handler with the contact gguid stored
                    // under the key openingContact.
                    msg.what = 46;
                    b.putString("openingContact", gguid);

                    b.putString("openingContact", gguid);
                }

                msg.setData(b);
                if (msg.getTarget() != null) msg.sendToTarget();
            }
        }

    }

    /**
     * Sets fragmentTitle from the record's text field. On tablets an empty text is replaced by a
     * fallback string and used as the layer name, while phones keep the raw value. With an empty
     * cursor nothing changes.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, HVShorthandText.FIELD_TEXT.name);

            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle))
                    fragmentTitle = getString(R.string.unknown_shorthand_text);

                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            }
            // The header label shows the generic details caption, not the record text.
            mainText.setText(R.string.details);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.hvShorthandText;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Four categories with one field each: the text field by raw column name, then date,
        // status and primary object by entity constants, with the integer arguments passed to
        // Field as given.
        return new FormSchema(getFormSchemaKey(),
                new ArrayList<FieldCategory>(Arrays.asList(
                        new FieldCategory(R.string.text, Arrays.asList(
                                new Field("TEXT", 1, true, true)
                        ), null),

                        new FieldCategory(R.string.general, Arrays.asList(
                                new Field(HVShorthandText.DATE, 5, true, true)
                        ), null),

                        new FieldCategory(R.string.status_of_report, Arrays.asList(
                                new Field(HVShorthandText.STATUS, 10, true, true)
                        ), null),

                        new FieldCategory(R.string.primary_object, Arrays.asList(
                                new Field(HVShorthandText.PRIMARYOBJECT, 0, true, true)
                        ), null)
                        )
                )
        );
    }
}
