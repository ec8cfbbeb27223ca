/*
 * Shows one questionnaire record, picked by its gguid, as a form-driven detail list inside the
 * base details fragment's content area. onCreateView builds the list, the footers and the adapter,
 * then starts loader 19 if the form schema is already loaded, or loader 16 if not, which the base
 * class handles. Loader 19's result fills the header and the adapter and removes the loading
 * darkener in the same call, because no follow-up query is chained. The rows come from the two
 * categories in instantiateFormSchema.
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
import de.fentaro.gwx4.adapter.typed.details.QuestionnaireDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class QuestionaireDetailsFragment extends BaseDetailsFragment implements 
AlertDialogFragmentListener, 
AdapterView.OnItemClickListener, 
LoaderManager.LoaderCallbacks<Cursor> {
    private static FileLogger.Logger logger = FileLogger.getLogger(QuestionaireDetailsFragment.class.getSimpleName());

    /**
     * Creates the fragment through initFragment, so the gguid is stored before onCreateView starts
     * any loader.
     */
    public static QuestionaireDetailsFragment newInstance(String gguid) {
        QuestionaireDetailsFragment newFragment = new QuestionaireDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The base class supplies the outer view; the details layout is added into its
        // fragmentContent container before that outer view is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        initButtons(v);

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        // Footers are added before setAdapter, which ListView on older Android versions needs.
        list.addFooterView(placeHolder);
        crashFixOnKitKatInit(inflater, container, list);

        // On phones the header is hidden in favour of the navigation bar, and a footer button
        // opens the drawer of the parent tab controller captured below when the view is built.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);

            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);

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

        // No cursor yet; data arrives through processCursor.
        mAdapter = new QuestionnaireDetailsAdapter(getActivity(), 
                                                   getFormSchema(), 
                                                   null);
        list.setAdapter(mAdapter);

        // Guarded so a recreated view does not start the first loader again.
        if (!initialized) {
            int loaderId = isFormSchemaLoaded() ? 19 : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }

        // Stays on until loader 19's result has been processed.
        setLoaderWithDarkenerOn(true);

        ((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");

        Loader loader;

        // Only id 19 is built here; any other id, including 16, comes from the base class.
        switch (id) {
        case 19 : {
            // The gguid is appended to the URI and also bound to the only placeholder of the GGUID
            // selection.
            Uri URI = Uri.withAppendedPath(entities.questionaire.getContentUri(), gguid);

            loader = new CursorLoader(getActivity(), 
                                      URI, 
                                      null, 
                                      Questionaire.GGUID.name + " = ?", 
                                      new String[] { gguid }, 
                                      null);
            break;
        }
        default : { 
            loader = super.onCreateLoader(id, args);
            break;
        }
        }

        return loader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // Results are handled only when beforeProcessCursor returns true.
        if (beforeProcessCursor(loaderID, cursor))
        switch (loaderID) {
        case 19 : {
            // Set before checkHideLoader, so the darkener is removed in this same call.
            is_loaded = true;
            logCursorData(cursor);

            getHeaderInfo(cursor);
            mAdapter.setData(cursor);

            checkHideLoader();
            break;
        }
        default : {
            super.processCursor(loaderID, cursor);
            break;
        }
        }
    }

    /**
     * Removes the darkener only after the record has been marked loaded.
     */
    private void checkHideLoader() {
        if (is_loaded) {
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Clears the adapter whichever loader was reset.
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    /**
     * Takes the title from the TEMPLATE column of the first row, and an empty cursor changes
     * nothing. On tablets an empty template falls back to the unknown-questionnaire string. On
     * phones the layer gets the generic questionnaire title instead of the template.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

        if (cursor.moveToFirst()){
            fragmentTitle = CursorUtility.getString(cursor, Questionaire.TEMPLATE.name);

            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle)) {
                    fragmentTitle = getString(R.string.unknown_questionnaire);
                }

                if (getLayer() != null) { 
                    getLayer().setLayerName(fragmentTitle); 
                }
            }
            else {
                if (getLayer() != null) { 
                    getLayer().setLayerName(getFragmentTitle());
                }
            }

            mainText.setText(R.string.details);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.questionaire;
    }

    @Override
    public String getFragmentTitle() {
        // Returns null while the fragment is detached.
        return !isDetached() ? getString(R.string.questionnaire) : null;
    }

    // das FormSchema
    @Override
    protected FormSchema instantiateFormSchema() {
        // The first category has an empty-string title and holds only the online link; the second
        // lists the insert and update audit columns, then the template, status and score. Each
        // Field carries an integer code and two true flags.
        return new 
            FormSchema(getFormSchemaKey(),
                       new ArrayList<FieldCategory>(
                       Arrays.asList(
                       new FieldCategory("", 
                                         Arrays.asList(
                                         new Field(Questionaire.ONLINE_LINK, 0, true, true)
                                         ),
                                         null),
                       new FieldCategory(R.string.questionnaire_details, 
                                         Arrays.asList(
                                         new Field(Questionaire.INSERTUSER, 0, true, true),
                                         new Field(Questionaire.INSERTTIMESTAMP, 0, true, true),
                                         new Field(Questionaire.UPDATEUSER, 0, true, true),
                                         new Field(Questionaire.UPDATETIMESTAMP, 0, true, true),
                                         new Field(Questionaire.TEMPLATE, 16, true, true),
                                         new Field(Questionaire.STATUS, 0, true, true),
                                         new Field(Questionaire.SCORE, 0, true, true)
                                         ),
                                         null)
           )));
    }

    /**
     * Reports false for this fragment in place of the base class's answer.
     */
    @Override
    protected boolean hasQuestionnaire() {
        return false;
    }

    /**
     * Icon for the tab that hosts this fragment.
     */
    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_questionnaires;
    }
}
