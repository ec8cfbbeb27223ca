/*
 * Opens the calendar. A pager fragment is created and initialised with the time, participants and
 * selected name from the parameter. On a phone that pager becomes the main pane; otherwise it is
 * the left pane, and the main and dossier panes stay null.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CalendarPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CalendarLayer extends AbstractLayer
	{
		
		private final CalendarLayerParameter	param;
		
		public CalendarLayer(TabController tabController, Context context, CalendarLayerParameter param)
			{
				super(tabController, context);
				
				this.param = param;
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.calendar);
			}
		
		@Override
		protected FragmentBase onSetLeftFragment()
			{
				CalendarPagerFragment fragment = CalendarPagerFragment.newInstance(context);
				// The boxed time is turned into decimal text here.
				fragment.init(param.time.toString(), null, param.participants, param.selectedName);
				return fragment;
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				// Calls onSetLeftFragment again, so the phone gets its own newly created and
				// initialised pager instance.
				return isPhone ? onSetLeftFragment() : null;
			}
		
		@Override
		protected FragmentBase onSetDossierFragment()
			{
				return null;
			}
		
	}
