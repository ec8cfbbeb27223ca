/*
 * Describes the campus study overview, a single JSON object fetched from a fixed endpoint rather
 * than a list. It overrides getRestPath instead of the list path, registers one URI pattern under
 * the server provider authority, and reads the reply with getObject.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONObject;

public class CampusStudy extends BaseDetailsEntity {

	public static final Field CAPR_FIELDOFSTUDY = new Field("CAPR_FIELDOFSTUDY", "TEXT");
	public static final Field CAPR_DEGREEGROUP = new Field("CAPR_DEGREEGROUP", "TEXT");
	public static final Field CAPR_ID = new Field("CAPR_ID", "TEXT");
	public static final Field CAPR_NAME = new Field("CAPR_NAME", "TEXT");
	public static final Field CSPR_STUDYTERMCOUNT = new Field("CSPR_STUDYTERMCOUNT", "INTEGER");
	public static final Field CAPV_REQUIREDCREDITS = new Field("CAPV_REQUIREDCREDITS", "INTEGER");
	public static final Field CSPR_CREDITS = new Field("CSPR_CREDITS", "INTEGER");
	public static final Field UPDATETIMESTAMP = new Field("UPDATETIMESTAMP", "DATEINT"); 
	
	public CampusStudy() {
		super("study", false, new Field[] { WRITABLE, DELETE_MARK, ACCOUNT_ID,
				GGUID, CAPR_FIELDOFSTUDY, CAPR_DEGREEGROUP, CAPR_ID,
				CSPR_STUDYTERMCOUNT, CSPR_CREDITS, CAPV_REQUIREDCREDITS,
				SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(new Field[] {
				ACCOUNT_ID, GGUID }) }, new Field[] { });
	}
	
	@Override
	public String getRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getstudyoverview";
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uri_matcher) {
		// UriMatcher matches only a URI whose path equals the data object type exactly, so a path
		// with an extra segment such as an id does not match this registration.
		uri_matcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType(),
				getMatchId());
	}

	@Override
	protected JSONObject getObjectFromServer(String path,
			QueryParameter[] query_parameters) throws Exception {
		// getObject is used rather than getArray because the overview comes back as one object.
		return getObject(path, query_parameters);
	}

}
