/*
 * Fills list rows for vouchers by building the subtext from the voucher's net total and currency,
 * and supplies the default voucher icon from IconBuilder. Everything else, including which icon
 * each row shows and how the row is laid out, comes from CategoriesCursorAdapter.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

public class VoucherCategoriesCursorAdapter extends CategoriesCursorAdapter {

	public VoucherCategoriesCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_voucher, R.string.unknown_voucher);
	}

	@Override
	protected String getSubText(Cursor crsr, Context context) {
		String subText = "";
		String totalNetAmount = CursorUtility.getString(crsr, Voucher.TOTALNETTOAMOUNT.name);
		String currencyNat = CursorUtility.getString(crsr, Voucher.CURRENCYNAT.name);
		// Utility.getCurrency turns the CURRENCYNAT code into a currency, and formatPrice formats
		// the net total with it. The row shows that result as its only subtext.
		subText = Utility.formatPrice(totalNetAmount, Utility.getCurrency(currencyNat));
		return subText;
	}
	
	@Override
	protected Drawable getCategoriesDrawable() {
		IconBuilder ib = new IconBuilder(context.getResources());
		Drawable drawable = ib.buildVoucherIcon(null);
		return drawable;
	}

	

}
