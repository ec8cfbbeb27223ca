/*
 * Opens the creation screen for a person contact. The optional link goes to the parent layer. The
 * main fragment is the contact details class shared with the company layer, and the key
 * NEW_CONTACT_PERSON is what separates them.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class ContactNewPersonLayer extends NewEntityLayer
	{
		
		public ContactNewPersonLayer(TabController tabController,
				Context context)
			{
				// Without a link argument, null is handed to the parent layer.
				this(tabController, context, null);
			}
		
		public ContactNewPersonLayer(TabController tabController,
				Context context, LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_contact_dialog_person);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return ContactDetailsFragment.newInstance("NEW_CONTACT_PERSON");
			}
	}
