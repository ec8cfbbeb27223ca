/*
 * Immutable set of values the prospectus layers need: the ids and names for the left and main
 * panes, plus a pager page that the subfield layer selects in its main pane.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerParameter;

public class CampusCourseProspectusLayerParameter
	{
		public final Gguid	leftGguid;
		public final Gguid	mainGguid;
		public final String	leftName;
		public final String	mainName;
		public final CampusCourseProspectusPagerParameter.SelectedPage selectedPage;

		public CampusCourseProspectusLayerParameter(Gguid leftGguid, Gguid mainGguid,
				String leftName, String mainName, CampusCourseProspectusPagerParameter.SelectedPage selectedPage)
			{
				super();
				this.leftGguid = leftGguid;
				this.mainGguid = mainGguid;
				this.leftName = leftName;
				this.mainName = mainName;
				this.selectedPage = selectedPage;
			}

	}
