/*
 * Converts a JSONArray of objects, each carrying a "fields" object, into JsonDataHolder entries
 * built from its KEYWORD and GGUID values, optionally sorted by keyword.
 */
package de.fentaro.gwx4.util;

import android.util.Log;

import de.fentaro.gwx4.core.entity.Gguid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {
	
	/**
	 * Returns null rather than throwing when any element cannot be parsed; the error is only
	 * logged.
	 */
	public static List jsonArrayToSortedList(JSONArray array) {
		List<JsonDataHolder> jsonDataList = null;
		
		try {
			jsonDataList = jsonArrayToList(array);
			Collections.sort(jsonDataList);
			
		} catch (JSONException e) {
			Log.e("JsonUtility", e.getMessage());
		}//try-catch		
		
		return jsonDataList;
	}//jsonArrayToSortedList(...)
	
	public static List jsonArrayToList(JSONArray array) throws JSONException {
		
		ArrayList<JsonDataHolder> jsonList = new ArrayList<JsonDataHolder>();
		
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws if an element is not an object, which aborts the whole
				// conversion.
				jsonList.add(jsonObjectToJsonDataHolder(array.getJSONObject(i)));
			}
		return jsonList;
	}
	
	public static JsonDataHolder jsonObjectToJsonDataHolder(JSONObject json) throws JSONException {
		JSONObject fields = json.optJSONObject("fields");
		
		if (fields == null) {
			throw new JSONException("The JSON object dont have fields, so it can not be parsed!");
		}
		
		// optString never returns null, so keyword is never null and sorting cannot fail on it.
		String keyword = fields.optString("KEYWORD");
		String gguid = fields.optString("GGUID");
			
		return new JsonDataHolder(new Gguid(gguid), keyword);
	}
}
