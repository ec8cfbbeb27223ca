/*
 * Shows one phone call record, picked by its gguid, as a form-driven detail list inside the base
 * details fragment's content area. onCreateView builds the list and adapter, then starts loader 19
 * if the form schema is already loaded, or loader 16 if not; no case in this class matches 16, so
 * the base class handles it. When loader 19 delivers the call row, processCursor fills the header
 * and the adapter and only then starts loader 68 for the linked contact data. The loading darkener
 * stays on until that second result arrives. The rows follow the categories that
 * instantiateFormSchema returns.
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
import de.fentaro.gwx4.adapter.typed.details.PhonecallDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class PhonecallDetailsFragment extends BaseDetailsFragment implements 
AlertDialogFragmentListener, 
AdapterView.OnItemClickListener, 
LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared by all instances; tags each log line with the simple class name.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(PhonecallDetailsFragment.class.getSimpleName());

    /**
     * Factory used instead of the constructor, so initFragment stores the gguid that
     * onCreateLoader later uses to select the record.
     */
    public static PhonecallDetailsFragment newInstance(String gguid) {
        PhonecallDetailsFragment newFragment = new PhonecallDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the outer view; the details layout inflated below goes into its
        // fragmentContent container, and the outer view is what gets returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        initButtons(v);

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);
        // Both footers are added before setAdapter, which ListView on older Android versions needs
        // for footers to appear.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);
        crashFixOnKitKatInit(inflater, container, list);

        // On phones the in-layout header is hidden in favour of the navigation bar, and a dossier
        // button is added as a second footer below the placeholder.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);

            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);

            // Looked up once here and captured by the click listener, so the button opens the
            // drawer of the tab controller that owned the fragment when this view was built.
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

        // Starts with no cursor; rows appear only after processCursor passes loader 19's result to
        // setData.
        mAdapter = new PhonecallDetailsAdapter(getActivity(), 
                                               getFormSchema(), 
                                               null);
        list.setAdapter(mAdapter);

        // initialized outlives a view rebuild, so a recreated view does not start the first loader
        // again.
        if (!initialized) {
            int loaderId = isFormSchemaLoaded() ? 19 : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }

        // Turned off in checkHideLoader, which for this fragment runs only after loader 68
        // delivers.
        setLoaderWithDarkenerOn(true);

        ((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");

        CursorLoader cursorLoader;

        // Builds the two queries this class owns; any other id, including 16 and loaders the base
        // class starts, goes to super.
        switch (id) {
        case 19 : {
            // The gguid is appended to the content URI and also bound to the only placeholder of
            // the GGUID selection.
            Uri URI = Uri.withAppendedPath(entities.phonecall.getContentUri(), gguid);

            cursorLoader = new CursorLoader(getActivity(), 
                                            URI, 
                                            null, 
                                            Phonecall.GGUID.name + " = ?", 
                                            new String[] { gguid }, 
                                            null);
            break;
        }
        // Queries the contact link table with the LINKEDTO selection; it is only started from
        // processCursor, after the call row has loaded.
        case 68 : {
            cursorLoader = new CursorLoader(getActivity(), 
                                            entities.contactLinkedTo.getContentUri(), 
                                            null, 
                                            BaseLinkedToEntity.LINKEDTO.name + " = ?", 
                                            new String[] { gguid,
                                                           entities.phonecall.getDataObjectType(), 
                                                           "phonecall",
                                                           entities.contact.getDataObjectType() }, 
                                            null);
            break;
        }
        default : return super.onCreateLoader(id, args);
        }

        return cursorLoader;
    }



    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // A cursor reaches the switch only when beforeProcessCursor returns true; otherwise the
        // result is dropped here.
        if (beforeProcessCursor(loaderID, cursor))
        switch (loaderID) {
        case 19 : {
            // Set before the follow-up loader starts, so checkHideLoader turns the darkener off
            // when loader 68 returns.
            is_loaded = true;
            logCursorData(cursor);

            getHeaderInfo(cursor);
            mAdapter.setData(cursor);

            // Chained here and not in onCreateView, so contact data is requested only after the
            // call row; initLoader reuses an existing loader with id 68.
            getLoaderManager().initLoader(68, null, this);
            break;
        }
        case 68 : {
            ((PhonecallDetailsAdapter)mAdapter).setCallerData(cursor);
            checkHideLoader();
            break;
        }
        default : {
            super.processCursor(loaderID, cursor);
        }
        }
    }

    /**
     * Hides the darkener only once the main record has arrived, so a result from another loader
     * alone leaves it on.
     */
    private void checkHideLoader() {
        if (is_loaded) {
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Clears the adapter whichever loader is reset, including loader 68.
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    /**
     * Reads the title from the first row, and an empty cursor leaves both the title and the header
     * text unchanged. On phones the keyword is stored as it is, even if empty, and no layer name
     * is set. The view used is the base fragment's outer view.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

        if (cursor.moveToFirst()){
            fragmentTitle = CursorUtility.getString(cursor, Phonecall.KEYWORD.name);

            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle)) {
                    fragmentTitle = getString(R.string.unknown_phonecall);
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
        return entities.phonecall;
    }

    @Override
    public String getFragmentTitle() {
        // Returns null once the fragment is detached, so callers get no title instead of a
        // resource lookup on a detached fragment.
        return !isDetached() ? getString(R.string.phonecall) : null;
    }


    // das FormSchema
    @Override
    protected FormSchema instantiateFormSchema() {
        // Four categories, shown in this order: call details, address info, date and time, and
        // notes. Each Field pairs a Phonecall column with an integer code and two flags that are
        // all true here, and every category passes null as its third argument.
        return new 
            FormSchema(getFormSchemaKey(),
                       new ArrayList<FieldCategory>(
                       Arrays.asList(
                       new FieldCategory(R.string.cform_cat_phonecall_details, 
                                         Arrays.asList(
                                         new Field(Phonecall.KEYWORD, 0, true, true),
                                         new Field(Phonecall.DIALLEDTOPIC, 0, true, true)
                                         ),
                                         null),
                       new FieldCategory(R.string.cform_cat_address_info, 
                                         Arrays.asList(
                                         new Field(Phonecall.CUSTOMERSHORTINFO, 0, true, true),
                                         new Field(Phonecall.DIALLEDNUMBER, 2, true, true),
                                         new Field(Phonecall.STATE, 0, true, true)               
                                         ),
                                         null),
                       new FieldCategory(R.string.date_and_time, 
                                         Arrays.asList(
                                         new Field(Phonecall.START_DT, 5, true, true),
                                         new Field(Phonecall.DURATION, 17, true, true)
                                         ),
                                         null),
                       new FieldCategory(R.string.cform_cat_notizen, 
                                         Arrays.asList(
                                         new Field(Phonecall.NOTES2, 1, true, true)
                                         ),
                                         null)
           )));
    }
}
