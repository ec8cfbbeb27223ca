/*
 * Describes the contact kind: its name and icon resources, contact-specific fragment builders from
 * FragmentFactory, its cursor adapters, its list sort order and its details entity. Unlike the
 * base class, it allows creating new entities. It handles the new button by asking the top layer's
 * left fragment to start a new contact instead of building a layer.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.ContactCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.ContactsCursorAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.LinkItem;

public class AddressObjectType extends ObjectType {
    private static final long serialVersionUID = 3026533233002065909L;

    public AddressObjectType() {
		super(DossierCursorAdapter.OBJECT_TYPE_ADDRESS);
	}
	
    @Override
    public int getNameResourceId() {
        return R.string.contact;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.contacts;
    }

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isHoliday,
														   int contactType, Long startTimestamp, Long endTimestamp) {
		// contactType is passed on here; the holiday flag and both timestamps are ignored.
		return FragmentFactory.contactDetails(gguid, contactType);
	}

    @Override
    public MainFragmentBuilder createCategoryFragmentBuilder(final GguidOrAll viewId, final String layerName, final String hintText) {
        return FragmentFactory.contactCategory(viewId, layerName, hintText);
    }

    @Override
    public LeftFragmentBuilder createCategoryFragmentBuilder(final Gguid gguid, final String hintText, final String searchExp,
            final int selectedPosition, final GguidOrAll viewID, final String viewName, final int visiblePage, final int visiblePage2) {
        return FragmentFactory.contactCategory(gguid, hintText, searchExp, selectedPosition, viewID, viewName, visiblePage, visiblePage2);
    }

    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(final GguidOrAll viewId, final int selectedPosition, final String hintText, final boolean left) {
        return FragmentFactory.contactCategories(viewId, selectedPosition, hintText, left);
    }

    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(final Gguid gguid, final String hintText, final String searchExp, final int selectedPosition) {
        return FragmentFactory.contactCategories(gguid, hintText, searchExp, selectedPosition);
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_contact_dialog_person;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_contact;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller) {
        // Contacts can be created whatever the controller.
        return true;
    }

    @Override
    public String getListOrder() {
        // Sorts by name, then by company name, then by gguid, all ascending. The gguid tie-break
        // fixes the order of two contacts that share both name and company.
        return Contact.NAME.name + " ASC, " + Contact.COMPNAME.name + " ASC, " + Contact.GGUID.name + " ASC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        // Returning the shared contact entity is what lets the inherited getDataObjectType,
        // getContentUri and getFormSchemaKey work for contacts.
        return entities.contact;
    }

    @Override
    public String getFragmentTitle(Cursor info) {
        // Reads the keyword column through CursorUtility and uses it as the title.
        String title = CursorUtility.getString(info, Contact.KEYWORD.name);
        return title;
    }

    @Override
    public CategoriesCursorAdapter createCategoriesAdapter(Context c) {
        return new ContactCategoriesCursorAdapter(null, c, null);
    }

    @Override
    public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid gguid) {
        // gguid must be non-null, because its idAsText is read directly.
        CategoryCursorAdapter categoryCursorAdapter = new ContactsCursorAdapter(gguid.idAsText, context, null);
        return categoryCursorAdapter;
    }

    @Override
    public void doNewButtonCommand(TabController tabController, Context c, LinkItem linkedTo) {
        // Replaces the base layer-building flow. The context and linkedTo are not used here, and a
        // top layer with a left fragment must exist.
        tabController.getTopLayer().getLeftFragment().newContact();
    }

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_contacts;
	}
}
