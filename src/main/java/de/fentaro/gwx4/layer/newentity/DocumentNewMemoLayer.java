/*
 * Opens the screen for writing a new memo document. An optional link is handed to the parent
 * layer, the title comes from the new_memo string resource, and the main fragment is a fresh memo
 * fragment created without arguments.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.DocumentNewMemoFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class DocumentNewMemoLayer extends NewEntityLayer
	{
		
		public DocumentNewMemoLayer(TabController tabController, Context context)
			{
				// Without a link argument, null is passed on as the link.
				this(tabController, context, null);
			}
		
		public DocumentNewMemoLayer(TabController tabController,
				Context context, LinkItem linkto)
			{
				super(tabController, context, linkto);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_memo);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return DocumentNewMemoFragment.newInstance();
			}
	}
