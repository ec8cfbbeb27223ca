/*
 * Opens the creation screen for a company contact. The optional link goes to the parent layer. The
 * main fragment is the same contact details class the person layer uses, and only the key
 * NEW_CONTACT_COMPANY tells the two apart.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class ContactNewCompanyLayer extends NewEntityLayer
	{
		
		public ContactNewCompanyLayer(TabController tabController,
				Context context)
			{
				// Without a link argument, null is handed to the parent layer.
				this(tabController, context, null);
			}
		
		public ContactNewCompanyLayer(TabController tabController,
				Context context, LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_contact_dialog_company);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return ContactDetailsFragment.newInstance("NEW_CONTACT_COMPANY");
			}
	}
