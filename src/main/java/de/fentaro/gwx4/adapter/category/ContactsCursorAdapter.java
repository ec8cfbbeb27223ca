/*
 * Shows contacts and organisations in a list. It builds the heading from surname, first name or
 * company, and the subtext from company, function or town. For each row's icon it uses a cached
 * thumbnail from ThumbnailLoader, keyed by the contact's GGUID, and otherwise falls back to a
 * person or company icon. isOrganisation picks both the fallback icon and the unknown text.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.Utility;

public class ContactsCursorAdapter extends CategoryCursorAdapter {

	private ThumbnailLoader addressImageLoader;

	public ContactsCursorAdapter(String selectedGGUID, Context context, Cursor cursor) {
		super(selectedGGUID, context, cursor, R.drawable.objtype_address, R.string.unknown_contact);
		addressImageLoader = new ThumbnailLoader(context);
	}

	@Override
	protected String getText(Cursor crsr, Context context) {
		// Example: NAME "Miller" and CHRISTIANNAME "Anna" give "Miller, Anna". With no NAME, the
		// company name is used. With neither, the first name is used if it is not null; otherwise
		// the result is "" and the base adapter shows the unknown text.
		String name1 = CursorUtility.getString(crsr, Contact.NAME.name);
		String name2 = CursorUtility.getString(crsr, Contact.CHRISTIANNAME.name);
		String company = CursorUtility.getString(crsr, Contact.COMPNAME.name);
		String text = "";
		if(Utility.isNotEmpty(name1)) {
			text = name1;
			if(Utility.isNotEmpty(name2)) {
				text += ", " + name2;
			}
		} else if (Utility.isNotEmpty(company)) {
			text = company;
		} else {		
			if(null != name2) {
				text = name2;
			}								
		}													
		return text;
	}
	
	@Override
	protected int getUnknownTextResId(Cursor cursor) {
		int resId = isOrganisation(cursor)?R.string.unknown_company:R.string.unknown_contact;
		return resId;
	}
	
	@Override
	protected String getSubText(Cursor crsr, Context context) {

		// With a surname: "company, function", or whichever of the two is present. Without a
		// surname but with a company: the town, because the company is already the heading.
		String town = CursorUtility.getString(crsr, Contact.TOWN1.name);
		String name = CursorUtility.getString(crsr, Contact.NAME.name);
		String company = CursorUtility.getString(crsr, Contact.COMPNAME.name);
		String function = CursorUtility.getString(crsr, Contact.FUNCTION.name);
		String text = "";
		if(Utility.isNotEmpty(name)) {
			if(Utility.isNotEmpty(company)) {
				text = company;
				if(Utility.isNotEmpty(function)) {
					text += ", " + function;
				}
			} else if(Utility.isNotEmpty(function)) {
				text = function;
			}
		} else if (Utility.isNotEmpty(company)) {
			text = town;
		}

		return text;
	}
	
	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {

		Drawable drawable;
		Bitmap bitmap;
		
		String adrGGUID = CursorUtility.getString(crsr, Contact.GGUID.name);
		
		// Only the cache is checked, so a thumbnail that is not cached yet shows the type icon.
		bitmap = addressImageLoader.getCachedImage(adrGGUID);
		
		if (bitmap == null) {						
			int iconResId = isOrganisation(crsr)?R.drawable.objtype_address_company:R.drawable.objtype_address;
			drawable = context.getResources().getDrawable(iconResId);
		} else {
			drawable = new BitmapDrawable(context.getResources(), bitmap);
		}
		return drawable;
	}
	
	private boolean isOrganisation(Cursor crsr) {
		String organisationColumn = Contact.GWISCONTACT.name;
		String organisationValue = CursorUtility.getString(crsr, organisationColumn);
		// A null GWISCONTACT value, or one equal to "false" ignoring case, counts as an
		// organisation.
		return (organisationValue == null || organisationValue.equalsIgnoreCase("false"));
	}

}
