/*
 * Category table "bsvoucher_category" for the parent entity, filled from the "bsvoucher/view" REST
 * path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class VoucherCategory extends BaseCategoryEntity {

	public VoucherCategory(final BaseDetailsEntity parent) {
		super(parent, "bsvoucher", "bsvoucher/view");
	}
	
}
