/*
 * Describes the voucher object type: it ties the voucher type constant from DossierCursorAdapter
 * to the voucher labels, receipt tab icon, details entity, list sort order, and the fragment
 * builders and cursor adapters for voucher lists, categories and details. Every override returns a
 * constant or delegates to FragmentFactory or an adapter constructor. Unlike the task type, it
 * overrides neither the creation check nor the new-details resource and builder. Because the class
 * is concrete, those methods come from ObjectType's implementations.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.VoucherCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.VouchersCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.util.CursorUtility;

public class VoucherObjectType extends ObjectType {
	
	/**
	 * Kept fixed so that serialized instances stay readable; changing it makes previously
	 * serialized VoucherObjectType data fail to deserialize.
	 */
	private static final long serialVersionUID = -6540213827079164973L;

	public VoucherObjectType() {
		super(DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER);
	}

	@Override
	public int getNameResourceId() {
		return R.string.voucher;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.vouchers;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_voucher;
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		// Returns the voucher member of the inherited entities field instead of building a new
		// details entity.
		return entities.voucher;
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean loadBOpActPK, int searchFieldPos,
			Long detailsDate, Long originDate) {
		return FragmentFactory.voucherDetails(gguid);
	}

	@Override
	public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll viewId, String layerName, String hintText) {
		return FragmentFactory.voucherCategory(viewId, layerName, hintText);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll viewId, int selectedPosition, String hintText,
			boolean left) {
		return FragmentFactory.voucherCategories(viewId, selectedPosition, hintText, left);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid dossier, String fieldnameFilter, String searchStringFilter, int filterActive) {
		// filterActive is passed through unchanged as the last argument of
		// FragmentFactory.voucherCategories.
		return FragmentFactory.voucherCategories(dossier, fieldnameFilter, searchStringFilter, filterActive);
	}

	@Override
	public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid dossier, String hintText, String searchExp, int selectedPosition,
			GguidOrAll viewId, String viewName, int visiblePage, int secondVisiblePage) {
		return FragmentFactory.voucherCategory(dossier, hintText, searchExp, selectedPosition, viewId, viewName,
				visiblePage, secondVisiblePage);
	}

	@Override
	public String getListOrder() {
		// Produces "<update timestamp column> DESC", so the most recently updated vouchers come
		// first.
		return Voucher.UPDATETIMESTAMP.name + " DESC";
	}

	@Override
	public String getFragmentTitle(Cursor c) {
    	// -- set the title of the fragment's header
    	return CursorUtility.getString(c, Voucher.KEYWORD.name);
    }

	@Override
	public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
		return new VoucherCategoriesCursorAdapter(null, context, null);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_receipt;
	}

	@Override
	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid dossier) {
		// The dossier must not be null, because its idAsText is read before the adapter is built
		// and a null dossier throws NullPointerException.
		return new VouchersCursorAdapter(dossier.idAsText, context, null);
	}
    
}
