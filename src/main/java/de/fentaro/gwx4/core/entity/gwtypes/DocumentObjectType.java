/*
 * Supplies what the app needs to show and create documents. It maps the document type code to its
 * name, unknown-item and tab-icon resources, forwards builder requests unchanged to
 * FragmentFactory, and creates the cursor adapters for category lists. It also defines the form
 * for a new document. createFormSchema names its schema with getFormSchemaKey, and
 * createNewGwObjectAdapter wraps a FormSchema such as that one in a DocumentDetailsAdapter.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.DocumentCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.DocumentsCursorAdapter;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.adapter.typed.details.DocumentDetailsAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.field.RadioGroupField;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.LinkItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocumentObjectType extends ObjectType {

    private static final long serialVersionUID = 6792072380794277899L;

    /**
     * Hands the document type code to ObjectType; nothing else is initialised here.
     */
    public DocumentObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_DOCUMENT);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.documents;
    }

    @Override
    public int getNameResourceId() {
        return R.string.document;
    }

    /**
     * Only gguid reaches FragmentFactory; holiday, position and both dates are ignored for
     * documents.
     */
    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.documentDetails(gguid);
    }

    /**
     * The three-argument overload returns a MainFragmentBuilder from a category id, list name and
     * search expression. The eight-argument one below returns a LeftFragmentBuilder that also
     * carries dossier, position and paging values. Both forward their arguments unchanged.
     */
    @Override
    public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll gguid, String listName, String searchExpression) {
        return FragmentFactory.documentCategory(gguid, listName, searchExpression);
    }

    @Override
    public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid dossierId, String gwName, String objectType, int position, GguidOrAll categoryId, String listName, int currentPage, int pageItemCount) {
        return FragmentFactory.documentCategory(dossierId, gwName, objectType, position, categoryId, listName, currentPage, pageItemCount);
    }

    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll documentGuid, int position, String filter, boolean showPager) {
        return FragmentFactory.documentCategories(documentGuid, position, filter, showPager);
    }

    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid dossierId, String gwName, String objectType, int position) {
        return FragmentFactory.documentCategories(dossierId, gwName, objectType, position);
    }

    /**
     * Ignores the controller and returns true, so creating documents is offered whatever
     * controller is passed.
     */
    @Override
    public boolean canCreateNewEntity(Controller controller) {
        return true;
    }

    @Override
    public NewFragmentBuilder createNewDetailsFragmentBuilder() {
        return FragmentFactory.documentNewDetails();
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_memo;
    }

    /**
     * Produces an ordering such as '<update timestamp column> DESC, <gguid column> ASC'. The most
     * recently updated documents come first, and GGUID breaks ties so rows with equal timestamps
     * keep a fixed order.
     */
    @Override
    public String getListOrder() {
        return Document.UPDATETIMESTAMP.name + " DESC, " + Document.GGUID.name + " ASC";
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_document;
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.document;
    }

    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, Document.KEYWORD.name);
    }

    /**
     * Only the context is supplied; the first and third constructor arguments are null.
     */
    @Override
    public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
        return new DocumentCategoriesCursorAdapter(null, context, null);
    }

    /**
     * Passes the id in text form; a null documentGuid fails here with a NullPointerException.
     */
    @Override
    public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid documentGuid) {
        return new DocumentsCursorAdapter(documentGuid.idAsText, context, null);
    }

    /**
     * The context and current category are unused; creation is delegated to the left fragment of
     * the controller's top layer.
     */
    @Override
    public void doNewButtonCommand(TabController tabController, Context context, LinkItem currentCategory) {
        tabController.getTopLayer().getLeftFragment().newDocument();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_documents;
    }

    /**
     * Appends "_new" to the inherited key, so a base key K becomes K_new and this schema's key
     * differs from the inherited one.
     */
    @Override
    public String getFormSchemaKey() {
        return super.getFormSchemaKey() + "_new";
    }

    /**
     * Builds four field categories in this order: details with KEYWORD, keywords with NOTES,
     * permission with a radio group over FOREIGNEDITPERMISSION whose options come from two array
     * resources, and notes with NOTES2. The schema is keyed by getFormSchemaKey.
     */
    @Override
    public FormSchema createFormSchema(Context context) {
        // Copying into an ArrayList gives a resizable outer list, unlike the fixed-size view
        // Arrays.asList returns; the per-category field lists stay fixed-size.
        ArrayList<FieldCategory> fieldCategories = new ArrayList<FieldCategory>(Arrays.asList(
                new FieldCategory(R.string.details, Arrays.asList(
                        new Field(Document.KEYWORD, 16, true, true) // Keyword
                ), null),
                new FieldCategory(R.string.keywords, Arrays.<Field>asList(
                        new Field(Document.NOTES, 1, true, true, false, true)
                ), null),
                new FieldCategory(R.string.permission, Arrays.<Field>asList(
                        new RadioGroupField(Document.FOREIGNEDITPERMISSION.name, true, true,
                                R.array.permissions_full_rights_and_private_array, R.array.permissions_full_rights_and_private_strings_array)
                ), null),
                new FieldCategory(R.string.cform_cat_notizen, Arrays.<Field>asList(
                        new Field(Document.NOTES2, 1, true, true)
                ), null)
        ));

        return new FormSchema(getFormSchemaKey(), fieldCategories);
    }

    /**
     * Wraps the given schema in a DocumentDetailsAdapter under the key KEY_NEW and switches on
     * both new mode and edit mode before returning it, so callers receive an adapter already in
     * those modes.
     */
    @Override
    public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
        final String key = "KEY_NEW";
        BaseDetailsAdapter documentDetailsAdapter = new DocumentDetailsAdapter(context, formSchema, key);
        documentDetailsAdapter.setNewMode(true);
        documentDetailsAdapter.setEditMode(true);
        return documentDetailsAdapter;
    }
}
