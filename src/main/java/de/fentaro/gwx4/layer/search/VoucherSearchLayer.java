/*
 * Sets up a search layer for vouchers. The layer carries the voucher object type and a voucher
 * title from resources. The left pane is a voucher categories fragment built from the inherited
 * search expression, gguid and selected position, and the main pane is a voucher details fragment
 * for the same gguid.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.VoucherCategoriesFragment;
import de.fentaro.gwx4.fragment.details.VoucherDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class VoucherSearchLayer extends SearchLayer {
	/**
	 * Taken from the application injector during construction, separately from the injected
	 * entities field.
	 */
	private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
	
	@Inject protected Entities entities;
	
	public VoucherSearchLayer(TabController tabController, Context context, SearchLayerParameter intentData) {
		super(tabController, context, intentData);
		
		// Set after super() completes, so the base constructor cannot rely on the voucher type.
		objectType = DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER;
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.voucher);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// The search field titles handed to the fragment are read from the user profile under the
		// voucher entity's data object type; entities must be injected first.
		return VoucherCategoriesFragment.newInstance(true, null, userProfile.getSearchFieldsTitles().get(entities.voucher.getDataObjectType()), searchExp, gguid, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return VoucherDetailsFragment.newInstance(gguid);
	}

}
