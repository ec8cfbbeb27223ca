/*
 * Describes products with a small set of overrides: the name strings, the unknown-item string and
 * a product detail fragment builder, while every other member comes from ObjectType.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;

public class ProductObjectType extends ObjectType {
	private static final long serialVersionUID = -1082209149127216463L;

	/**
	 * Constructor of ProductObjectType
	 */
	public ProductObjectType() {
		// Registers this type under the HV product object-type constant of DossierCursorAdapter.
		super(DossierCursorAdapter.OBJECT_TYPE_HV_PRODUCT);
	}

	@Override
	public int getNameResourceId() {
		return R.string.products;
	}

	@Override
	public int getNamePluralResourceId() {
		// The singular and plural names both resolve to R.string.products.
		return R.string.products;
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isProposal, int duration,
			Long pinStartTimestamp, Long pinEndTimestamp) {
		// Only the gguid is used; the other arguments are ignored.
		return FragmentFactory.productDetails(gguid);
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_product;
	}

}
