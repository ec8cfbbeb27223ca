/*
 * Shows one campus module as a list: a fixed form schema defines the module fields, loader 19
 * reads the module row from the cache by its gguid, and only once that row arrives is loader 66
 * started for the module's exams, which the adapter appends below. The module row also sets the
 * header text and the layer name. The arguments hold the module gguid, a left-panel flag and an
 * optional selected exam gguid, and the last two are carried through saved state. Tapping an exam
 * row opens its details either in the middle panel of the current layer (left panel) or in a new
 * layer.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.CampusModuleDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.provider.entity.details.CampusModule;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampusModuleDetailsFragment extends BaseDetailsFragment
        implements AdapterView.OnItemClickListener {
    private static FileLogger.Logger logger = FileLogger.getLogger(CampusModuleDetailsFragment.class.getSimpleName());

    /**
     * Bundle key for the optional selected exam, used both in the arguments and in the saved
     * state.
     */
    protected static final String ENTRY_SELECTED_EXAM_GGUID = "ENTRY_SELECTED_EXAM_GGUID";
    /**
     * When non-null, the adapter highlights the exam row with this id once the view is built.
     */
    private Gguid selectedExamGguid;
    /**
     * True when the fragment sits in the left panel; it picks the exam content URI and decides
     * whether exam clicks replace the middle panel or open a new layer.
     */
    private boolean leftFragment;

    /**
     * The gguid must be non-null, because its idAsText is read here.
     */
    public static CampusModuleDetailsFragment newInstance(Gguid gguid, boolean isLeft) {
        CampusModuleDetailsFragment fragment = new CampusModuleDetailsFragment();
        fragment.initFragment(gguid.idAsText, isLeft);
        return fragment;
    }

    /**
     * Adds to the existing arguments rather than replacing them, so the keys written by
     * initFragment stay. Call it after initFragment, which starts from a fresh bundle and would
     * drop this value.
     */
    public void setSelectedExamGguid(Gguid selExamGguid){
        Bundle bundle = getArguments();
        if (bundle == null) bundle=new Bundle();
        selectedExamGguid = selExamGguid;
        bundle.putSerializable(ENTRY_SELECTED_EXAM_GGUID, selectedExamGguid);
        setArguments(bundle);
    }

    /**
     * Starts from a new Bundle, so any earlier arguments, including a selected exam, are
     * discarded.
     */
    protected void initFragment(String gguid, boolean leftFragment) {
        Bundle mArguments = new Bundle();
        mArguments.putString("ENTRY_GGUID", gguid);
        mArguments.putBoolean("left_fragment", leftFragment);
        setArguments(mArguments);
        setActive(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. After recreation only the saved bundle
        // is read, so onSaveInstanceState must write every value needed here.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bundle != null) {
            leftFragment = bundle.getBoolean("left_fragment");
            Serializable tmp = bundle.getSerializable(ENTRY_SELECTED_EXAM_GGUID);
            selectedExamGguid = (tmp!=null)?(Gguid)tmp:null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("left_fragment", leftFragment);
        // The exam gguid is written even when null, because a restored instance reads only this
        // bundle and not the arguments.
        outState.putSerializable(ENTRY_SELECTED_EXAM_GGUID, selectedExamGguid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        // Details-View
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);

        ListView list = (ListView) v.findViewById(R.id.listDetails);

        // Add invisible footer for crash-fix on KitKat
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);
        crashFixOnKitKatInit(inflater, container, list);

        // On phones the in-layout header is hidden and the title is shown in the navigation bar.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();
        }

        // The adapter starts without cursor data and is filled later by processCursor for loaders
        // 19 and 66.
        mAdapter = new CampusModuleDetailsAdapter(getActivity(), getFormSchema(), gguid);
        list.setOnItemClickListener(this);

        list.setAdapter(mAdapter);

        // Restores the highlighted exam that was passed in through arguments or saved state.
        if(selectedExamGguid != null){
            ((CampusModuleDetailsAdapter)mAdapter).setSelectedGGUID(selectedExamGguid.idAsText);
        }

        // The guard keeps the schema load and loader 19 to one initialisation per instance. The
        // schema JSON is applied only when no schema is loaded yet.
        if (!initialized) {
            /* Load formschema */
            if (!isFormSchemaLoaded()) {
                getFormSchema().load(getSchemaJson());
            }
            getLoaderManager().initLoader(19, null, this);
            initialized = true;
        }

        // The darkener stays on until the exam cursor (loader 66) has been processed.
        setLoaderWithDarkenerOn(true);

        // add tab content to view
        ViewGroup group = (ViewGroup) view.findViewById(R.id.fragmentContent);
        group.addView(v);
        return view;
    }

    /**
     * Builds the schema JSON with localized display names for CAMO_ID, CAMO_NAME, STATUS and
     * CSMO_CREDITS. The single-quoted keys and strings are accepted by org.json's lenient parser.
     * On a JSONException the error is logged and null is returned.
     */
    private JSONObject getSchemaJson() {
        JSONObject formschema = null;
        try {
            formschema = new JSONObject("{'name': 'MODULE', 'properties': { 'fields' :" + " {'CAMO_ID' : {'displayname': '" +
                    getString(R.string.module_field_name_id) + "'}, 'CAMO_NAME' : {'displayname': '" +
                    getString(R.string.module_field_name_title) + "'}, 'STATUS' : {'displayname': '" +
                    getString(R.string.module_field_name_status) + "'}," +
                    " 'CSMO_CREDITS' : {'displayname': '" +
                    getString(R.string.module_field_name_credits) + "'} }}}");
        } catch (JSONException e) {
            logger.e("", e);
        }
        return formschema;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");

        CursorLoader loader;
        Uri URI;

        switch (id) {

            case 19:
                // The module gguid is both appended to the cache URI and passed as the argument of
                // the GGUID selection.
                URI = Uri.withAppendedPath(entities.campusModule.getContentUriCache(), gguid);
                loader = new CursorLoader(getActivity(), URI, null, ProviderEntity.GGUID.name+" = ?",
                        new String[]{gguid}, null);
                return loader;
            case 66:
                // The left panel reads exams from the cache URI, any other panel from the plain
                // content URI, sorted by the server sort order column.
                URI = leftFragment ? entities.campusExam.getContentUriCache() : entities.campusExam.getContentUri();
                loader = new CursorLoader(getActivity(), URI, null, null,
                        new String[]{gguid}, CampusExam.SERVER_SORT_ORDER.name);
                return loader;
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {

        // Processing stops when the base-class check returns false for this cursor.
        if (!beforeProcessCursor(loaderID, cursor)) return;

        switch (loaderID) {
            case 19:
                is_loaded = true;
                getHeaderInfo(cursor);
                mAdapter.setData(cursor);
                // Chains the loaders: exams are requested only after the module row arrives.
                // Because initLoader reuses an existing loader, a later redelivery of loader 19
                // does not create a second exam loader.
                getLoaderManager().initLoader(66, null, this);
                break;
            case 66:
                is_loaded = true;
                ((CampusModuleDetailsAdapter) mAdapter).addExamList(cursor);
                // is_loaded was set just above, so this call always turns the darkener off.
                checkHideLoader();
                break;
            default:
                super.processCursor(loaderID, cursor);
        }
    }

    private void checkHideLoader() {
        if (is_loaded) setLoaderWithDarkenerOn(false);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Both loaders share one reset path, and either of them clears the whole adapter.
        mAdapter.setData(null);
    }

    /**
     * Only the first row is used, and an empty cursor leaves the header unchanged. For example,
     * CAMO_ID "M1" and CAMO_NAME "Analysis" give the title "M1 - Analysis". On tablets the layer
     * name is only the name ("Analysis"), while on phones it is the full title.
     */
    private void getHeaderInfo(Cursor data) {
        TextView mainText = ((TextView) view.findViewById(R.id.textFragmentName));
        if (data.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(data, CampusModule.CAMO_ID.name) + " - " +
                    CursorUtility.getString(data, CampusModule.CAMO_NAME.name);
            if (!isPhone) {
                if(Utility.isEmpty(fragmentTitle)){
                    fragmentTitle = getString(R.string.module);
                }
                if (getLayer() != null) {
                    getLayer().setLayerName(CursorUtility.getString(data, CampusModule.CAMO_NAME.name));
                }
            } else {
                setupPhoneNavigationBar();
                if (getLayer() != null) {
                    getLayer().setLayerName(getFragmentTitle());
                }
            }
            mainText.setText(fragmentTitle);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.campusCampchronology;
    }

    /**
     * Two categories: the module details with four fields, and a credits category holding the
     * single CREDITS_STATUS field.
     */
    @Override
    protected FormSchema instantiateFormSchema() {
        List<Field> list1 = Arrays.asList(
                new Field(CampusModule.CAMO_ID.name, 0, false, true),
                new Field(CampusModule.CAMO_NAME.name, 0, false, true),
                new Field("STATUS", 0, false, true),
                new Field(CampusModule.CSMO_CREDITS.name, 0, false, true)
        );

        List<Field> list2 = Arrays.asList(
                new Field("CREDITS_STATUS", 0, false, true)
        );

        FormSchema schema = new FormSchema(getFormSchemaKey(),
                new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[]{
                        new FieldCategory(R.string.module_details, list1, null),
                        new FieldCategory(R.string.module_field_name_credits, list2, null)
                })));

        return schema;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the loading darkener is shown.
        if (!hasDarkener()) {
            Data data = (Data) mAdapter.getItem(position);

            // data id 5 marks an exam entry
            if (data.getDataId() == 5) {
                // A data id of 5 guarantees a TwoRowsData, which carries the exam gguid.
                String examGguid = ((TwoRowsData) data).getGguid();

                TabController tabController = getParentTabController();

                if(leftFragment){
                    Layer layer = getLayer();
                    FragmentBase fragment = CampusExamDetailsFragment.newInstance(new Gguid(examGguid));
                    // The tag is built from the tab controller's hash and the current layer
                    // position, e.g. "_tcHash12345_layer2".
                    fragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer" + tabController.getCurrentLayerPosition());
                    layer.setMiddlePanel(fragment);
                    layer.replace(false, true, false);
                    mAdapter.setSelectedGGUID(examGguid);
                }
                else {
                    // The new layer shows the exam details together with a module details fragment
                    // that has this exam preselected.
                    LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeCampusExam).with(FragmentFactory.details(new Gguid(examGguid)))
                            .with(FragmentFactory.campusModuleDetails(new Gguid(gguid), new Gguid(examGguid))).build().create().open();
                }
            }
        }
    }

    @Override
    public String getFragmentTitle() {
        // Returns null once the fragment is detached, and otherwise the title set by
        // getHeaderInfo, which is null until the module row has loaded.
        if (isDetached()) return null;
        else return fragmentTitle;
    }


    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }
}
