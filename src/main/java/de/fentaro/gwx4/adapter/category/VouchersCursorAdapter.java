/*
 * Shows a voucher row's net total as its sub text. The amount is formatted by Utility.formatPrice,
 * using the currency looked up from the row's currency code. Everything else keeps the base
 * defaults, with the voucher icon and the unknown-voucher string.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.Utility;

public class VouchersCursorAdapter extends CategoryCursorAdapter{
	public VouchersCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_voucher, R.string.unknown_voucher);
	}

	@Override
	protected String getSubText(Cursor c, Context context) {
		String price = CursorUtility.getString(c, Voucher.TOTALNETTOAMOUNT.name);
		String currencyCode = CursorUtility.getString(c, Voucher.CURRENCYNAT.name);
		String priceWithCurrency = Utility.formatPrice(price, Utility.getCurrency(currencyCode));

		return priceWithCurrency;
	}
}
