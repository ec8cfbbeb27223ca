/*
 * Describes reports with a few overrides: name, unknown-item and tab icon resources, a title taken
 * from the KEYWORD column, and a detail screen built by the generic dossier builder. Every other
 * member, including the list order and category adapters, comes from ObjectType.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.Report;
import de.fentaro.gwx4.util.CursorUtility;

public class ReportObjectType extends ObjectType {
	private static final long serialVersionUID = -4261269405183046278L;

	/**
	 * Constructor of ReportObjectType
	 */
	public ReportObjectType() {
		// Registers this type under the report object-type constant of DossierCursorAdapter.
		super(DossierCursorAdapter.OBJECT_TYPE_GWREPORT);
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isProposal, int duration,
			Long pinStartTimestamp, Long pinEndTimestamp) {
		// The generic dossier details builder is used instead of a report-specific one. It
		// receives the proposal flag and this object type, while duration and pin timestamps are
		// ignored.
		return FragmentFactory.dossierDetails(gguid, isProposal, this);
	}

	@Override
	public int getNameResourceId() {
		return R.string.report;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.reports;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_report;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		// The title is the KEYWORD column of the cursor's current row.
		return CursorUtility.getString(cursor, Report.KEYWORD.name);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_reports;
	}

}
