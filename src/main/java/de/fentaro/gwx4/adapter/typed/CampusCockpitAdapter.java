/*
 * Prepends a block of study summary rows, built from the first row of a study cursor, to a cockpit
 * list and styles those rows as information or button rows. addStudiesData reads the cursor once
 * and inserts a title, a study summary row, a credits row, an optional spacer and a
 * show-all-modules row at the top of data. hasTitle and showInOneBlock are read while the rows are
 * built, so they must be set before addStudiesData is called. getView lets the superclass build
 * each view and then shows or hides parts of it according to the row's data id.
 */
package de.fentaro.gwx4.adapter.typed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.SpacerData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.provider.entity.details.CampusStudy;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;

public class CampusCockpitAdapter extends CockpitCursorAdapter {

    private static FileLogger.Logger logger = FileLogger.getLogger(CampusCockpitAdapter.class
    .getSimpleName());

    private boolean hasTitle = false;
    private boolean showInOneBlock = false;
    /**
     * Field initializers run after the superclass constructor, so this relies on mContext having
     * been set there.
     */
    private Resources resources = mContext.getResources();

    public CampusCockpitAdapter(Context context, String selectedGGUID) {
        super(context,selectedGGUID);
    }

    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    public void setShowInOneBlock(boolean showInOneBlock) {
        this.showInOneBlock = showInOneBlock;
    }

    public void addStudiesData(Cursor cursor) {

        // Nothing is added for a null, closed or empty cursor, and only the first cursor row is
        // read.
        if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

            ArrayList<Data> newData = new ArrayList<Data>();
            newData.add(createTitleData());
            newData.add(createStudySum(cursor));
            newData.add(createCredits(cursor));
            // With showInOneBlock the spacer is left out and the button joins the same block as
            // the information rows.
            if(!showInOneBlock) {
                newData.add(createSpacerData());
            }
            newData.add(createShowAllModuleButton());
			// Each call prepends another block ahead of the rows already present.
			data.addAll(0, newData);
            notifyDataSetChanged();

        }
    }

    private TitleData createTitleData() {
        // Without a title, a title row with empty text is still added.
        return hasTitle ? new TitleData(resources.getString(R.string.studies)) : new TitleData("");
    }

    private TwoRowsData createStudySum(Cursor cursor) {
        TwoRowsData theRow = new TwoRowsData(resources.getDrawable(R.drawable.study_detail_icon),
                createStudySumTitle(cursor),
                resources.getString(R.string.study_sum_description),
                null,
                -1,
                false,
                2);
        // isButton only checks for data id 2, so id 3 makes getView treat this as an information
        // row.
        theRow.setDataId(3);
        return theRow;
    }

    private TwoRowsData createCredits(Cursor cursor) {
        // In one block the item types run 2, 3, 4 for sum, credits and button; otherwise sum and
        // credits get 2 and 4, and the separate button gets 1.
        TwoRowsData theRow = new TwoRowsData(resources.getDrawable(R.drawable.square_academic_cap),
                createCreditsTitle(cursor),
                resources.getString(R.string.study_credits_description),
                null,
                -1,
                false,
                showInOneBlock ? 3 : 4);
        theRow.setDataId(3);
        return theRow;
    }

    private SpacerData createSpacerData() {
        // 20 dp converted to pixels and truncated by the cast: density 1.5 gives 30 and density
        // 0.75 gives 15.
        return new SpacerData((int) (20 * mContext.getResources().getDisplayMetrics().density));
    }

    private TwoRowsData createShowAllModuleButton() {

        TwoRowsData showAllModulesButton = new TwoRowsData(
                null,
                resources.getString(R.string.show_all_modules),
                null,
                null,
                -1,
                false,
                showInOneBlock ? 4 : 1);
        showAllModulesButton.setDataId(2);
        return showAllModulesButton;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Data dataInPosition = data.get(position);
        View createdView = super.getView(position, convertView, parent);

        // Both branches set all four views because rows are recycled, and a reused view must not
        // keep another row's visibility.
        if(dataInPosition instanceof TwoRowsData) {
            if(isButton(dataInPosition)) {
                // Its a button
                createdView.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
                createdView.findViewById(R.id.item_plusinfo).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_icon).setVisibility(View.INVISIBLE);
            } else {
                // Its an information
                createdView.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.VISIBLE);
                createdView.findViewById(R.id.item_arrow).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_plusinfo).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_icon).setVisibility(View.VISIBLE);
            }
        }
        return createdView;

    }

    public boolean isButton(Data data) {
        return data.getDataId() == 2;
    }

    private String createStudySumTitle(Cursor cursor) {
        // Degree group, field of study and the term count in brackets, e.g. "B Y (3)".
        return CursorUtility.getString(cursor, CampusStudy.CAPR_DEGREEGROUP.name) + " " + CursorUtility.getString(cursor, CampusStudy.CAPR_FIELDOFSTUDY.name) + " (" + CursorUtility.getInt(cursor, CampusStudy.CSPR_STUDYTERMCOUNT.name) + ")";
    }

    private String createCreditsTitle(Cursor cursor) {
        Integer achievedCreditsFromServer = CursorUtility.getInt(cursor, CampusStudy.CSPR_CREDITS.name);
        // Missing achieved credits show as 0; 90 achieved of 180 required gives "90", the
        // localized "of" word, then "180".
        return (achievedCreditsFromServer == null ? 0 : achievedCreditsFromServer) +
                " " + resources.getString(R.string.of)
                + " " + CursorUtility.getInt(cursor, CampusStudy.CAPV_REQUIREDCREDITS.name);
    }

}
