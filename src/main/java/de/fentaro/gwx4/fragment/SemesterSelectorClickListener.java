/*
 * Opens the settings fragment's value selector with the name of every semester from
 * CampusSemesterHelper, in the helper's current order and unsorted, and titled with the
 * semester-selection string so that SettingsFragment.onCloseListDialog sends the chosen name to
 * its semester handler.
 */
package de.fentaro.gwx4.fragment;

import android.view.View;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.CampusSemester;
import de.fentaro.gwx4.util.CampusSemesterHelper;

import java.util.ArrayList;

class SemesterSelectorClickListener implements View.OnClickListener {

    final SettingsFragment settingsFragment;

    SemesterSelectorClickListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ArrayList<CampusSemester> semesters = CampusSemesterHelper.getSemesters();
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < semesters.size(); i++) {
            values.add(semesters.get(i).name);
        }
        settingsFragment.showValueSelectorDialog(values, settingsFragment.getString(R.string.semester_selection), false);
    }
}
