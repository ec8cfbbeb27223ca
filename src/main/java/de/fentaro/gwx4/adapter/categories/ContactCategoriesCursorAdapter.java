/*
 * Fills contact detail rows from a contact cursor: person or company name as text, company,
 * function or town as subtext, and a cached thumbnail or a person/company icon.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;

public class ContactCategoriesCursorAdapter extends CategoriesCursorAdapter {

	/**
	 * Only reads thumbnails that are already cached; no image is loaded while binding.
	 */
	private ThumbnailLoader addressImageLoader;	
	
	public ContactCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_address, R.string.unknown_contact);
		this.addressImageLoader = new ThumbnailLoader(context); 
	}


	/**
	 * Prefers NAME followed by ", " and CHRISTIANNAME, then COMPNAME, then CHRISTIANNAME alone;
	 * NAME "Smith" with CHRISTIANNAME "Anna" gives "Smith, Anna".
	 */
	protected String getText(Cursor cursor, Context context) {
		String name1 = CursorUtility.getString(cursor, Contact.NAME.name);
		String name2 = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
		String name3 = CursorUtility.getString(cursor, Contact.COMPNAME.name);

		String buffer = "";

		if (name1 != null && !name1.equals("")) {
			buffer = name1;
			if (name2 != null) {
				buffer += ", " + name2;
			}
		} else if (name3 != null && !name3.equals("")) {
				buffer = name3;
		} else if (name2 != null) {
			buffer = name2;
		} else {
			buffer = "";
		}
		return buffer;
	}
	
	protected int getUnknownTextResId(Cursor cursor){
		return isOrganisation(cursor)?R.string.unknown_company:R.string.unknown_contact;
	}
	
	/**
	 * With NAME set, the subtext is COMPNAME and FUNCTION joined by ", ", or whichever of them
	 * exists; with no NAME but a COMPNAME, it is TOWN1; otherwise it is null, which the base class
	 * shows as a hidden empty subtext.
	 */
	protected String getSubText(Cursor cursor, Context context) {
		String name = CursorUtility.getString(cursor, Contact.COMPNAME.name);
		String town = CursorUtility.getString(cursor, Contact.TOWN1.name);
		String function = CursorUtility.getString(cursor, Contact.FUNCTION.name);

		String area = CursorUtility.getString(cursor, Contact.NAME.name);

		String subtext = null;
		if (area != null  && !area.equals("")) {
			if (name != null) {
				if (function != null) {
					subtext = name + ", " + function;
				} else {
					subtext = name;
				}
			} 
			else if (function != null) {
					subtext = function;
			}
		} else if (name != null  && !name.equals("")) {
			if (town != null) {
				subtext = town;
			}
		}
		return subtext;
	}
	
	@Override
	protected Drawable getIconDrawable(Cursor cursor, Context context){
		String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		// A cached thumbnail for the row's GGUID takes precedence over the generic icons.
		Bitmap bm = addressImageLoader.getCachedImage(gguid);
		return  (bm == null) ? context.getResources().getDrawable(isOrganisation(cursor) ? R.drawable.objtype_address_company : R.drawable.objtype_address)
				: new BitmapDrawable(context.getResources(), bm);
	}

	
	private boolean isOrganisation(Cursor cursor) {

		String columnName = Contact.GWISCONTACT.name;
		String contactEntityValue = CursorUtility.getString(cursor, columnName);
			
		// A missing GWISCONTACT value counts as an organisation, as does "false" in any letter
		// case.
		return contactEntityValue == null || contactEntityValue.equalsIgnoreCase("false");
	}
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildAddressCategoryIcon(null);
	}
}
