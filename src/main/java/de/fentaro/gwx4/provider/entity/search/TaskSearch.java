/*
 * Search that writes -1 into the task start-date column whenever a row's JSON lacks that field, so
 * such rows still carry a value there.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Task;

import org.json.JSONObject;

public class TaskSearch extends BaseSearchEntity {

    public TaskSearch(BaseDetailsEntity parent) {
        super(parent);
    }


    @Override
    protected void markNullDate(JSONObject jsonFields, ContentValues values) {
        if (!jsonFields.has(Task.START_DT.name))
            values.put(Task.START_DT.name, -1);
    }

}
