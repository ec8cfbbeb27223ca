/*
 * Base details adapter that passes the given default currency to setDefaultCurrencyNat right after
 * construction and otherwise inherits everything.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.Context;

import de.fentaro.gwx4.field.FormSchema;

public class HVProductDetailsAdapter extends BaseDetailsAdapter {

	public HVProductDetailsAdapter( Context context, FormSchema schema, String selectedGGUID, String defaultCurrencyNat ) {
		super( context, schema, selectedGGUID );
		super.setDefaultCurrencyNat( defaultCurrencyNat );
	}

}
