/*
 * Describes phone calls to the shared ObjectType framework: their name, tab icon and message
 * strings, list sort order, details entity, and the adapters and fragment builders behind their
 * category, list, detail, new and edit screens. All three detail adapters (view, edit, new) are
 * the same PhonecallDetailsAdapter class with different mode flags. createFormSchema defines the
 * form fields in four categories. The loader callbacks form a chain: when loader 19 has been
 * processed, loader 68 is started to fetch contacts linked to the call. Its cursor is handed to
 * the details adapter, and then the darkener flag on the fragment is switched off.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.PhonecallCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.PhonecallsCursorAdapter;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.adapter.typed.TypedAdapter;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.adapter.typed.details.PhonecallDetailsAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.separate.GwObjectFragment;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.util.CursorUtility;

import java.util.ArrayList;
import java.util.Arrays;

public class PhonecallObjectType extends ObjectType {
	private static final long serialVersionUID = 7028625189628804944L;

	/**
	 * Constructor of PhonecallObjectType
	 */
	public PhonecallObjectType() {
		// Registers this type under the phone-call object-type constant of DossierCursorAdapter.
		super(DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL);
	}

	@Override
	public int getNameResourceId() {
		return R.string.phonecall;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.phonecalls;
	}

	@Override
	public String getListOrder() {
		// Newest calls come first: the result is the START_DT column name followed by " DESC",
		// used as an SQL order clause.
		return Phonecall.START_DT.name + " DESC";
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.phonecall;
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isProposal, int duration,
			Long pinStartTimestamp, Long pinEndTimestamp) {
		// Only the gguid is used; the proposal flag, duration and pin timestamps have no effect
		// for phone calls.
		return FragmentFactory.phonecallDetails(gguid);
	}

	@Override
	public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
		// The adapter is created with a null cursor and a null third argument, so it holds no rows
		// until a cursor is supplied to it later.
		return new PhonecallCategoriesCursorAdapter(null, context, null);
	}

	@Override
	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid gguids) {
		// The category id is passed as text; a null gguids throws a NullPointerException here.
		return new PhonecallsCursorAdapter(gguids.idAsText, context, null);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll viewID, int visiblePage, String viewName,
			boolean withSearchFragment) {
		return FragmentFactory.phonecallCategories(viewID, visiblePage, viewName, withSearchFragment);
	}

	@Override
	public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll filterGroup, String filterGroupName,
			String listName) {
		return FragmentFactory.phonecallCategory(filterGroup, filterGroupName, listName);
	}

	@Override
	public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid gguid, String staticQueryName, String dynamicQueryName,
			int visivlePage, GguidOrAll viewID, String viewName, int listPage, int cacheFlag) {
		return FragmentFactory.phonecallCategory(gguid, staticQueryName, dynamicQueryName, visivlePage, viewID,
				viewName, listPage, cacheFlag);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid gguid, String categoryName, String staticQueryName,
			int visivlePage) {
		return FragmentFactory.phonecallCategories(gguid, categoryName, staticQueryName, visivlePage);
	}

	@Override
	public NewFragmentBuilder createNewDetailsFragmentBuilder() {
		return FragmentFactory.phonecallNewDetails();
	}

	@Override
	public NewFragmentBuilder createEditDetailsFragmentBuilder(Gguid editGguid) {
		return FragmentFactory.phonecallEditDetails(editGguid);
	}

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_phonecall;
	}

	@Override
	public boolean canCreateNewEntity(Controller controller) {
		// Creating new phone calls is allowed unconditionally; the controller is not consulted.
		return true;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_phonecall;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		// The fragment title is the KEYWORD column of the cursor's current row, so the cursor must
		// already be positioned on the call.
		return CursorUtility.getString(cursor, Phonecall.KEYWORD.name);
	}

	@Override
	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		return new PhonecallDetailsAdapter(context, formSchema, gguid.idAsText);
	}

	@Override
	public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		// Same adapter class as the view adapter, switched into edit mode for an existing record.
		PhonecallDetailsAdapter adapter = new PhonecallDetailsAdapter(context, formSchema, gguid.idAsText);
		adapter.setEditMode(true);
		return adapter;
	}

	@Override
	public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
		// There is no record id yet, so the fixed text "KEY_NEW" is passed instead. Both new mode
		// and edit mode are enabled so the empty form accepts input.
		PhonecallDetailsAdapter adapter = new PhonecallDetailsAdapter(context, formSchema, "KEY_NEW");
		adapter.setNewMode(true);
		adapter.setEditMode(true);
		return adapter;
	}

	@Override
	public FormSchema createFormSchema(Context context) {

		// Urgency choices store "0", "1" and "2" for low, normal and urgent;
		// setDefaultValuePosition(1) below preselects the second entry, normal.
		ArrayList<ListDialogItem> values = new ArrayList<ListDialogItem>();
		values.add(new ListDialogItem("0", context.getString(R.string.phonecall_priority_low)));
		values.add(new ListDialogItem("1", context.getString(R.string.phonecall_priority_normal)));
		values.add(new ListDialogItem("2", context.getString(R.string.phonecall_priority_urgent)));

		Phonecall.getStatusLabelMap(context);

		// the second Field argument is the numeric field type
		FormSchema schema = new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory(
				R.string.cform_cat_phonecall_details, Arrays.asList(new Field(Phonecall.KEYWORD, 0, true, true),
						new Field(Phonecall.DIALLEDTOPIC, 0, true, true),
						new Field(Phonecall.URGENCY, 14, true, true).setMandatory(true).setPossibleValues(values)
								.setDefaultValuePosition(1)), null),

		new FieldCategory(R.string.cform_cat_address_info, Arrays.asList(

		new Field(Phonecall.CUSTOMERSHORTINFO, 0, true, true).setDisplay(Field.Display.EDIT),
				new Field(Phonecall.DIALLEDNUMBER, 2, true, true).setDisplay(Field.Display.EDIT),
				new Field(Phonecall.STATE, 9, true, true).setDisplay(Field.Display.EDIT).setMandatory(true)
						.setDefaultValuePosition(4),
				new Field("ContactBlock", 20, true, true).setDisplay(Field.Display.VIEW)), null),

		new FieldCategory(R.string.date_and_time, Arrays.asList(new Field(Phonecall.START_DT, 5, true, true),
				new Field(Phonecall.END_DT, 5, true, true).setDisplay(Field.Display.EDIT), new Field(
						Phonecall.DURATION, 17, true, true).setDisplay(Field.Display.VIEW)), null),

		new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
				new Field(Phonecall.NOTES2, 1, true, true)), null))));

		// The schema has four categories in this order. The details category holds keyword,
		// dialled topic and mandatory urgency. Address info holds customer info, dialled number
		// and mandatory state (default position 4), all set to EDIT display, plus a "ContactBlock"
		// field set to VIEW display. Date and time holds start, end (EDIT) and duration (VIEW).
		// The last category holds the notes field.
		return schema;
	}

	@Override
	public String getLinkedContactListAttribute() {
		// The same "phonecall" literal also appears among the selection arguments of loader 68 in
		// onCreateLoader.
		return "phonecall";
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Context context, Bundle data) {
		Loader<Cursor> cl = null;
		// The id is read before the switch, so data must be non-null for every loader id. For
		// loader 68 it must also hold a Gguid under "ENTRY_GGUID"; otherwise GGUID.idAsText below
		// throws.
		Gguid GGUID = (Gguid) data.getSerializable("ENTRY_GGUID");
		switch (id) {
		case 68:
			// Queries the contact linked-to content URI for rows whose LINKEDTO column equals the
			// call's id text, with no projection and no sort order.
			cl = new CursorLoader(context, entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
					+ " = ?", new String[] { GGUID.idAsText, entities.phonecall.getDataObjectType(),
					"phonecall", entities.contact.getDataObjectType() }, null);

			break;
		}
		// Any id other than 68 returns null, because no loader is created for it.
		return cl;
	}

	@Override
	public boolean doProcessCursor(int loader_id, Cursor data, TypedAdapter adapter) {
		boolean handled = false;
		switch (loader_id) {
		case 68:
			// The cast requires the adapter for loader 68 to be a PhonecallDetailsAdapter; any
			// other adapter type throws a ClassCastException.
			PhonecallDetailsAdapter phonecallAdapter = (PhonecallDetailsAdapter) adapter;
			phonecallAdapter.setCallerData(data);
			handled = true;
			break;
		}
		// Returns true only for loader 68; every other id is reported as not handled.
		return handled;
	}

	@Override
	public boolean afterLoaderProcessed(int loader_id, GwObjectFragment fragment) {
		boolean handled = false;

		switch (loader_id) {
		case 19:
			// main data loaded, now load the linked contacts
			fragment.getLoaderManager().initLoader(68, null, fragment);
			// handled stays false after loader 68 is started, so loader 19 is still reported as
			// not handled.
			break;
		case 68:
			// Loader 68 ends the chain, so the fragment's loader-with-darkener flag is cleared
			// only once the linked contacts have been delivered.
			fragment.setLoaderWithDarkenerOn(false);
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public int getTabIconResourceId() {
		// Drawable shown on this type's tab.
		return R.drawable.app_phonecalls;
	}

}
