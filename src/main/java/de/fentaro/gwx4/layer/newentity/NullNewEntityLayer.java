/*
 * Creation layer whose open and create both return the layer itself without running the inherited
 * versions. It supplies no name or fragments of its own; only the link reaches the parent
 * constructor.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.AbstractLayer;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class NullNewEntityLayer extends NewEntityLayer
	{
		
		public NullNewEntityLayer(TabController tabController, Context context,
				LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		public Layer open()
			{
				return this;
			}
		
		@Override
		public AbstractLayer create()
			{
				return this;
			}
		
	}
