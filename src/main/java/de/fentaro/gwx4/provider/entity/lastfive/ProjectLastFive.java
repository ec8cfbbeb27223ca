/*
 * Last-five entity that, when incoming JSON has no Project.STARTDATE key, writes -1 into that
 * column of the content values, so the stored row carries -1 rather than no start date.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Project;

import org.json.JSONObject;

public class ProjectLastFive extends BaseLastFiveEntity {

    public ProjectLastFive(BaseDetailsEntity parent) {
        super(parent);
    }

    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
        if (!(jsonFields.has(Project.STARTDATE.name))) {
            cv.put(Project.STARTDATE.name, -1);
        }
    }
}
