/*
 * Immutable values that open the prospectus pager: the parent and selected records, the first page
 * to show, and the field name used in the title and passed to the list pages.
 */
package de.fentaro.gwx4.fragment;

import de.fentaro.gwx4.core.entity.Gguid;

public class CampusCourseProspectusPagerParameter {
	/**
	 * The declaration order sets each constant's ordinal, and the pager uses that ordinal as the
	 * page index.
	 */
	public static enum SelectedPage {
		STRUCTURE,
		EVENT
	};

	public final Gguid parentGguid;
	public final Gguid selectedGguid;
	public final SelectedPage selectedPage;
	public final String selectedFieldName;

	public CampusCourseProspectusPagerParameter( Gguid parentGguid, Gguid selectedGguid, SelectedPage selectedPage,
		String selectedFieldName ) {
		this.parentGguid = parentGguid;
		this.selectedGguid = selectedGguid;
		this.selectedPage = selectedPage;
		this.selectedFieldName = selectedFieldName;
	}

}
