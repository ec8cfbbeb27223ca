/*
 * Stand-in for the real CRM server, for development and tests only. It is not the real server and
 * implements only what the app's ServerCalls send (see stubs/README.md).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory state of the stand-in server: users, groups, resources, object types with schema,
 * description and views, objects, links and templates. Loaded once from a JSON data file; every
 * answer of {@link StandInServer} is computed from it. Not thread-safe; the server serialises calls.
 */
class CrmStore {

	/** An error answer: HTTP status plus the error code sent as {"error":code}. */
	static class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		HttpError(int status, String code) {
			super(code);
			this.status = status;
		}
	}

	/** A user, group or resource (an "ugr"). */
	static class Ugr {
		String login, password, gguid, displayName, description, addressGguid, type;
		List<String> members = new ArrayList<String>();
	}

	/** One data object of a type. */
	static class Obj {
		String type;
		JSONObject fields = new JSONObject();
		boolean writable = true;
		Integer foreignRestriction;
		List<String> participants;
		JSONArray permissions = new JSONArray();
		byte[] image, file, raw;
		String fileMime, html;

		String gguid() {
			return fields.optString("GGUID", null);
		}

		String str(String name) {
			return fields.isNull(name) ? null : fields.optString(name, null);
		}
	}

	/** One object type: schema, description, views, objects. */
	static class Type {
		String name, searchFieldsTitle, additionalFields;
		JSONObject schema = new JSONObject(), description;
		List<JSONObject> views = new ArrayList<JSONObject>();
		List<Obj> objects = new ArrayList<Obj>();
	}

	/** A link between two objects. */
	static class Link {
		String gguid, gguid1, gguid2, attribute;
	}

	static final Pattern GGUID = Pattern.compile("[0-9a-fA-F]{32}");
	static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z");

	final Map<String, Ugr> ugrs = new LinkedHashMap<String, Ugr>();
	final Map<String, Type> types = new LinkedHashMap<String, Type>();
	final List<Link> links = new ArrayList<Link>();
	final List<JSONObject> reportTemplates = new ArrayList<JSONObject>();
	final List<JSONObject> questionnaireTemplates = new ArrayList<JSONObject>();

	/** Loads the state from the data file (format: see stubs/README.md and data/crm.json). */
	CrmStore(File dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(readAll(new FileInputStream(dataFile)), "UTF-8"));
		addUgrs(data.optJSONArray("users"), "USER");
		addUgrs(data.optJSONArray("groups"), "GROUP");
		addUgrs(data.optJSONArray("resources"), "RESOURCE");
		JSONObject ts = data.optJSONObject("types");
		for (Iterator<String> it = ts == null ? Collections.<String>emptyIterator() : ts.keys(); it.hasNext();) {
			String name = it.next();
			JSONObject t = ts.getJSONObject(name);
			Type type = new Type();
			type.name = name;
			type.searchFieldsTitle = t.optString("searchFieldsTitle", "");
			type.additionalFields = t.optString("additionalFields", null);
			if (t.has("schema")) {
				type.schema = t.getJSONObject("schema");
			}
			type.description = t.optJSONObject("description");
			JSONArray views = t.optJSONArray("views");
			for (int i = 0; views != null && i < views.length(); i++) {
				type.views.add(views.getJSONObject(i));
			}
			types.put(name, type);
			JSONArray objs = t.optJSONArray("objects");
			for (int i = 0; objs != null && i < objs.length(); i++) {
				type.objects.add(loadObj(name, objs.getJSONObject(i)));
			}
		}
		JSONArray ls = data.optJSONArray("links");
		for (int i = 0; ls != null && i < ls.length(); i++) {
			JSONObject l = ls.getJSONObject(i);
			addLink(l.getString("GGUID1"), l.getString("GGUID2"), l.optString("ATTRIBUTE", null)).gguid = l.optString("GGUID", newGguid());
		}
		addAll(reportTemplates, data.optJSONArray("reportTemplates"));
		addAll(questionnaireTemplates, data.optJSONArray("questionnaireTemplates"));
	}

	private void addUgrs(JSONArray a, String kind) throws JSONException {
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Ugr u = new Ugr();
			u.type = kind;
			u.login = j.optString("login", null);
			u.password = j.optString("password", null);
			u.gguid = j.getString("GGUID");
			u.displayName = j.optString("DISPLAYNAME", "");
			u.description = j.optString("DESCRIPTION", "");
			u.addressGguid = j.optString("ADDRESSGGUID", null);
			JSONArray m = j.optJSONArray("members");
			for (int k = 0; m != null && k < m.length(); k++) {
				u.members.add(m.getString(k));
			}
			ugrs.put(u.gguid.toUpperCase(Locale.ENGLISH), u);
		}
	}

	private static void addAll(List<JSONObject> to, JSONArray a) throws JSONException {
		for (int i = 0; a != null && i < a.length(); i++) {
			to.add(a.getJSONObject(i));
		}
	}

	private Obj loadObj(String type, JSONObject j) throws JSONException, IOException {
		Obj o = new Obj();
		o.type = type;
		JSONObject f = j.getJSONObject("fields");
		for (Iterator<String> it = f.keys(); it.hasNext();) {
			String k = it.next();
			o.fields.put(k.toUpperCase(Locale.ENGLISH), f.get(k));
		}
		if (!o.fields.has("GGUID")) {
			o.fields.put("GGUID", newGguid());
		}
		if (!o.fields.has("_ETAG")) {
			o.fields.put("_ETAG", newEtag());
		}
		o.writable = j.optBoolean("writable", true);
		if (j.has("foreignEditPermissionRestriction")) {
			o.foreignRestriction = j.getInt("foreignEditPermissionRestriction");
		}
		JSONArray p = j.optJSONArray("participants");
		if (p != null) {
			o.participants = new ArrayList<String>();
			for (int i = 0; i < p.length(); i++) {
				o.participants.add(p.getString(i));
			}
		}
		if (j.has("permissions")) {
			o.permissions = j.getJSONArray("permissions");
		}
		o.image = bytes(j.optJSONObject("image"));
		JSONObject file = j.optJSONObject("file");
		o.file = bytes(file);
		o.fileMime = file == null ? null : file.optString("mime", "application/octet-stream");
		o.raw = bytes(j.optJSONObject("raw"));
		o.html = j.optString("html", null);
		return o;
	}

	/** {"text":..} or {"base64":..} to bytes; null stays null. */
	private static byte[] bytes(JSONObject j) throws IOException {
		if (j == null) {
			return null;
		}
		if (j.has("base64")) {
			return java.util.Base64.getMimeDecoder().decode(j.optString("base64"));
		}
		return j.optString("text", "").getBytes("UTF-8");
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String newGguid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	}

	static String newEtag() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	// ---------------------------------------------------------------- lookups

	Ugr authenticate(String login, String password) {
		for (Ugr u : ugrs.values()) {
			if (u.login != null && u.login.equalsIgnoreCase(login) && u.password != null && u.password.equals(password)) {
				return u;
			}
		}
		return null;
	}

	Type type(String name) throws HttpError {
		Type t = types.get(name.toLowerCase(Locale.ENGLISH));
		if (t == null) {
			throw new HttpError(404, "not-found");
		}
		return t;
	}

	Obj find(String gguid) {
		for (Type t : types.values()) {
			for (Obj o : t.objects) {
				if (o.gguid().equalsIgnoreCase(gguid)) {
					return o;
				}
			}
		}
		return null;
	}

	Obj get(String type, String gguid) throws HttpError {
		for (Obj o : type(type).objects) {
			if (o.gguid().equalsIgnoreCase(gguid)) {
				return o;
			}
		}
		throw new HttpError(404, "not-found");
	}

	/** The title of an object as shown in dossier rows and participant lists. */
	static String title(Obj o) {
		for (String k : new String[] { "KEYWORD", "SUBJECT", "KEYWORDMASTERCOPY", "VIEWNAME", "PRODUCTNAME" }) {
			if (o.str(k) != null) {
				return o.str(k);
			}
		}
		String name = ((o.str("CHRISTIANNAME") == null ? "" : o.str("CHRISTIANNAME") + " ")
				+ (o.str("NAME") == null ? "" : o.str("NAME"))).trim();
		return name.length() > 0 ? name : o.str("COMPNAME");
	}

	/** The object as {"fields":{..},"writable":..}, projected to the fields (null = all). */
	static JSONObject toJson(Obj o, Set<String> fields) throws JSONException {
		JSONObject f = new JSONObject();
		for (Iterator<String> it = o.fields.keys(); it.hasNext();) {
			String k = it.next();
			if (fields == null || fields.contains(k) || k.equals("GGUID") || k.equals("_ETAG")) {
				f.put(k, o.fields.get(k));
			}
		}
		// The server keeps the foreign edit permission (sent as foreignEditPermissionRestriction) as the field
		// FOREIGNEDITPERMISSION and lists it when asked (also among all fields of the task, contact and document;
		// an appointment read whole carries it under foreignEditPermissionRestriction only); without one it is
		// full access, 65535.
		boolean asked = fields == null ? Arrays.asList("todo", "address", "document").contains(o.type)
				: fields.contains("FOREIGNEDITPERMISSION");
		if (asked && !o.fields.has("FOREIGNEDITPERMISSION")) {
			f.put("FOREIGNEDITPERMISSION", o.foreignRestriction != null ? o.foreignRestriction.intValue() : 65535);
		}
		JSONObject j = new JSONObject().put("fields", f).put("writable", o.writable);
		if (o.foreignRestriction != null) {
			j.put("foreignEditPermissionRestriction", o.foreignRestriction.intValue());
		}
		return j;
	}

	static JSONObject row(Object... keyValues) throws JSONException {
		JSONObject f = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				f.put((String) keyValues[i], keyValues[i + 1]);
			}
		}
		return new JSONObject().put("fields", f);
	}

	// ---------------------------------------------------------------- lists

	/** The objects of the type that pass the view's filter; "_all" or no view = all. */
	List<Obj> inView(Type t, String viewId, Ugr me) throws HttpError, JSONException {
		if (viewId == null || viewId.equals("_all")) {
			return new ArrayList<Obj>(t.objects);
		}
		JSONObject view = null;
		for (JSONObject v : t.views) {
			if (v.optString("VIEWID").equalsIgnoreCase(viewId)) {
				view = v;
			}
		}
		if (view == null) {
			throw new HttpError(404, "not-found");
		}
		List<Obj> result = new ArrayList<Obj>();
		JSONObject filter = view.optJSONObject("filter");
		for (Obj o : t.objects) {
			boolean pass = true;
			for (Iterator<String> it = filter == null ? Collections.<String>emptyIterator() : filter.keys(); it.hasNext();) {
				String k = it.next();
				String want = filter.getString(k);
				String have = o.fields.optString(k.toUpperCase(Locale.ENGLISH));
				// "$ME": the user, written as the gguid or as the display name (e.g. a person in charge)
				if (want.equals("$ME")) {
					want = me.displayName.equalsIgnoreCase(have) ? have : me.gguid;
				}
				if (!want.equalsIgnoreCase(have)) {
					pass = false;
				}
			}
			if (pass) {
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Filters the objects by the list parameters (search, linked-to, interval, team-filter), sorts
	 * them by order-by, cuts out the page and projects them to fields.
	 */
	JSONArray list(List<Obj> objs, Map<String, String> p) throws HttpError, JSONException {
		String search = p.get("search");
		String start = date(p.get("interval-start")), end = date(p.get("interval-end"));
		Set<String> team = null;
		if (p.get("team-filter") != null) {
			team = upperSet(p.get("team-filter").split(";")[0]);
		}
		List<Obj> result = new ArrayList<Obj>();
		for (Obj o : objs) {
			if (search != null && search.length() > 0 && !matches(o, search.toLowerCase(Locale.ENGLISH))) {
				continue;
			}
			if (p.get("linked-to") != null && !linkedTo(o, p.get("linked-to"), p.get("linked-to-type"), p.get("linked-to-attributes"))) {
				continue;
			}
			if ((start != null || end != null) && !inInterval(o, start, end)) {
				continue;
			}
			if (team != null && o.participants != null && Collections.disjoint(team, upperSet(o.participants))) {
				continue;
			}
			result.add(o);
		}
		sort(result, p.get("order-by"));
		result = page(result, p);
		Set<String> fields = p.get("fields") == null ? null : upperSet(p.get("fields"));
		JSONArray a = new JSONArray();
		for (Obj o : result) {
			a.put(toJson(o, fields));
		}
		return a;
	}

	static Set<String> upperSet(String commaList) {
		return upperSet(Arrays.asList(commaList.split(",")));
	}

	static Set<String> upperSet(List<String> l) {
		Set<String> s = new HashSet<String>();
		for (String x : l) {
			if (x.trim().length() > 0) {
				s.add(x.trim().toUpperCase(Locale.ENGLISH));
			}
		}
		return s;
	}

	private static String date(String s) throws HttpError {
		if (s != null && !DATE.matcher(s).matches()) {
			throw new HttpError(400, "bad-request");
		}
		return s;
	}

	private static boolean matches(Obj o, String lowerText) {
		for (Iterator<String> it = o.fields.keys(); it.hasNext();) {
			Object v = o.fields.opt(it.next());
			if (v instanceof String && ((String) v).toLowerCase(Locale.ENGLISH).contains(lowerText)) {
				return true;
			}
		}
		return false;
	}

	private static boolean inInterval(Obj o, String start, String end) {
		String s = o.str("START_DT") != null ? o.str("START_DT") : o.str("STARTDATE");
		String e = o.str("END_DT") != null ? o.str("END_DT") : o.str("ENDDATE");
		if (s == null) {
			s = e;
		}
		if (s == null) {
			return false;
		}
		if (e == null) {
			e = s;
		}
		return (end == null || s.compareTo(end) <= 0) && (start == null || e.compareTo(start) >= 0);
	}

	/** True when the object is linked to one of the gguids (of the type, with one of the attributes, or none for an empty list). */
	private boolean linkedTo(Obj o, String gguids, String type, String attributes) {
		Set<String> targets = upperSet(gguids);
		Set<String> attrs = attributes == null ? null : upperSet(attributes);
		for (Link l : links) {
			String other = l.gguid1.equalsIgnoreCase(o.gguid()) ? l.gguid2 : l.gguid2.equalsIgnoreCase(o.gguid()) ? l.gguid1 : null;
			if (other == null || !targets.contains(other.toUpperCase(Locale.ENGLISH))) {
				continue;
			}
			// an empty attribute list (the app sends "linked-to-attributes=") asks for the links without an attribute
			String attr = l.attribute == null ? "" : l.attribute.trim().toUpperCase(Locale.ENGLISH);
			if (attrs != null && (attrs.isEmpty() ? attr.length() > 0 : !attrs.contains(attr))) {
				continue;
			}
			Obj target = find(other);
			if (type != null && target != null && !target.type.equalsIgnoreCase(type)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/** Sorts by "FIELD ASC,FIELD2 DESC"; numbers numerically, text case-insensitively, missing first. */
	static void sort(List<Obj> objs, String orderBy) {
		if (orderBy == null || orderBy.trim().length() == 0) {
			return;
		}
		final List<String> keys = new ArrayList<String>();
		final List<Boolean> desc = new ArrayList<Boolean>();
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (words[0].length() == 0) {
				continue;
			}
			String k = words[0].substring(words[0].indexOf('.') + 1).toUpperCase(Locale.ENGLISH);
			keys.add(k);
			desc.add(part.toUpperCase(Locale.ENGLISH).matches(".*\\bDESC\\b.*"));
		}
		Collections.sort(objs, new Comparator<Obj>() {
			@Override
			public int compare(Obj a, Obj b) {
				for (int i = 0; i < keys.size(); i++) {
					int c = compareValues(a.str(keys.get(i)), b.str(keys.get(i)));
					if (c != 0) {
						return desc.get(i) ? -c : c;
					}
				}
				return 0;
			}
		});
	}

	static int compareValues(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/** Cuts out page (1-based) of entries-per-page rows when either is given. */
	static <T> List<T> page(List<T> l, Map<String, String> p) throws HttpError {
		if (p.get("page") == null && p.get("entries-per-page") == null) {
			return l;
		}
		try {
			int page = Math.max(1, p.get("page") == null ? 1 : Integer.parseInt(p.get("page").trim()));
			int per = p.get("entries-per-page") == null ? 50 : Integer.parseInt(p.get("entries-per-page").trim());
			if (per <= 0) {
				return l;
			}
			int from = Math.min(l.size(), (page - 1) * per);
			return new ArrayList<T>(l.subList(from, Math.min(l.size(), from + per)));
		} catch (NumberFormatException e) {
			throw new HttpError(400, "bad-request");
		}
	}

	// ---------------------------------------------------------------- changes

	/** Copies the body's fields into the object ("" and null clear a field, "_" keys and GGUID are skipped). */
	static void applyFields(Obj o, JSONObject body) throws JSONException {
		JSONObject f = body.optJSONObject("fields");
		for (Iterator<String> it = f == null ? Collections.<String>emptyIterator() : f.keys(); it.hasNext();) {
			String k = it.next();
			String key = k.toUpperCase(Locale.ENGLISH);
			if (key.startsWith("_") || key.equals("GGUID")) {
				continue;
			}
			Object v = f.get(k);
			if (v == JSONObject.NULL || "".equals(v)) {
				o.fields.remove(key);
			} else {
				o.fields.put(key, v);
			}
		}
		if (body.has("foreignEditPermissionRestriction")) {
			o.foreignRestriction = body.getInt("foreignEditPermissionRestriction");
		}
		JSONArray perms = body.optJSONArray("permissions");
		if (perms != null) {
			o.permissions = new JSONArray();
			for (int i = 0; i < perms.length(); i++) {
				JSONObject pm = perms.getJSONObject(i);
				o.permissions.put(new JSONObject().put("RIGHTOWNERGGUID", pm.getString("RIGHTOWNERGGUID"))
						.put("ACCESSRIGHT", pm.optInt("ACCESSRIGHT", 32768)));
				if ("PARTICIPANT".equalsIgnoreCase(pm.optString("ROLE"))) {
					if (o.participants == null) {
						o.participants = new ArrayList<String>();
					}
					if (!upperSet(o.participants).contains(pm.getString("RIGHTOWNERGGUID").toUpperCase(Locale.ENGLISH))) {
						o.participants.add(pm.getString("RIGHTOWNERGGUID"));
					}
				}
			}
		}
	}

	Obj create(String type, JSONObject body, Ugr me) throws HttpError, JSONException {
		Type t = type(type);
		Obj o = new Obj();
		o.type = t.name;
		o.fields.put("GGUID", newGguid());
		applyFields(o, body);
		if (t.name.equals("document") && !o.fields.has("GWDOCUMENTSIZE")) {
			// a document without a file (a memo) has the size 0, as the server gives it
			o.fields.put("GWDOCUMENTSIZE", 0);
		}
		if (o.participants == null) {
			o.participants = new ArrayList<String>(Collections.singletonList(me.gguid));
		}
		o.fields.put("_ETAG", newEtag());
		t.objects.add(o);
		return o;
	}

	/** Checks If-Match (412 parellel-editing when stale) and the writable flag (403). */
	static void checkChange(Obj o, String ifMatch) throws HttpError {
		if (ifMatch != null) {
			String tag = ifMatch.trim().replaceFirst("^W/", "").replace("\"", "");
			if (!tag.equals("*") && !tag.equals(o.str("_ETAG"))) {
				throw new HttpError(412, "parellel-editing");
			}
		}
		if (!o.writable) {
			throw new HttpError(403, "no-writing-permission");
		}
	}

	void delete(Obj o) throws HttpError {
		type(o.type).objects.remove(o);
		for (Iterator<Link> it = links.iterator(); it.hasNext();) {
			Link l = it.next();
			if (l.gguid1.equalsIgnoreCase(o.gguid()) || l.gguid2.equalsIgnoreCase(o.gguid())) {
				it.remove();
			}
		}
	}

	Link findLink(String g1, String g2) {
		for (Link l : links) {
			if ((l.gguid1.equalsIgnoreCase(g1) && l.gguid2.equalsIgnoreCase(g2)) || (l.gguid1.equalsIgnoreCase(g2) && l.gguid2.equalsIgnoreCase(g1))) {
				return l;
			}
		}
		return null;
	}

	/** Adds a link unless the two objects are linked already; returns the (new or old) link. */
	Link addLink(String g1, String g2, String attribute) {
		Link l = findLink(g1, g2);
		if (l == null) {
			l = new Link();
			l.gguid = newGguid();
			l.gguid1 = g1;
			l.gguid2 = g2;
			l.attribute = attribute;
			links.add(l);
		}
		return l;
	}

	// ---------------------------------------------------------------- derived lists

	/** The dossier of an object: one row per linked object, newest first, filtered by object-types. */
	JSONArray dossier(Obj parent, Map<String, String> p) throws HttpError, JSONException {
		Set<String> only = p.get("object-types") == null ? null : upperSet(p.get("object-types"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Link l : links) {
			String other = l.gguid1.equalsIgnoreCase(parent.gguid()) ? l.gguid2 : l.gguid2.equalsIgnoreCase(parent.gguid()) ? l.gguid1 : null;
			Obj o = other == null ? null : find(other);
			if (o == null || (only != null && !only.contains(o.type.toUpperCase(Locale.ENGLISH)))) {
				continue;
			}
			Obj o1 = find(l.gguid1), o2 = find(l.gguid2);
			String sortDate = null;
			for (String k : new String[] { "START_DT", "SENDDATE", "STARTDATE", "VOUCHERDATE", "UPDATETIMESTAMP", "INSERTTIMESTAMP" }) {
				if (sortDate == null) {
					sortDate = o.str(k);
				}
			}
			rows.add(row("GGUID", l.gguid, "GGUID1", o1.gguid(), "GGUID2", o2.gguid(),
					"OBJECTTYPE1", o1.type.toUpperCase(Locale.ENGLISH), "OBJECTTYPE2", o2.type.toUpperCase(Locale.ENGLISH),
					"KEYWORD", title(o), "NOTES", o.str("NOTES"), "NOTES2", o.str("NOTES2"),
					"PLUSINFO", o.str("XFROM") != null ? o.str("XFROM") : o.str("TOWN1"), "DOCEXT", o.str("GWFILETYPE"),
					"SORTDATE", sortDate));
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return -compareValues(a.optJSONObject("fields").optString("SORTDATE", null), b.optJSONObject("fields").optString("SORTDATE", null));
			}
		});
		return new JSONArray(page(rows, p));
	}

	/** The participants of an object as {PARTICIPANTGGUID, TYPE, DISPLAYNAME, DESCRIPTION} rows. */
	JSONArray participants(Obj o) throws JSONException {
		JSONArray a = new JSONArray();
		for (String g : o.participants == null ? Collections.<String>emptyList() : o.participants) {
			Ugr u = ugrs.get(g.toUpperCase(Locale.ENGLISH));
			Obj addr = u == null ? find(g) : null;
			a.put(row("PARTICIPANTGGUID", g, "TYPE", u != null ? u.type : "ADDRESS",
					"DISPLAYNAME", u != null ? u.displayName : addr == null ? g : title(addr),
					"DESCRIPTION", u != null ? u.description : addr == null ? "" : addr.str("COMPNAME")));
		}
		return a;
	}

	/** True when the gguid names a user, group, resource or address. */
	boolean isParticipantCandidate(String g) {
		Obj o = find(g);
		return ugrs.containsKey(g.toUpperCase(Locale.ENGLISH)) || (o != null && o.type.equals("address"));
	}

	/**
	 * The permissions of an object as {RIGHTOWNERGGUID, ACCESSRIGHT} rows: the participants with full access
	 * when none were set, and the group of all users with full access for an object that has neither.
	 */
	JSONArray permissions(Obj o) throws JSONException {
		JSONArray a = new JSONArray();
		if (o.permissions.length() == 0 && o.participants != null) {
			for (String g : o.participants) {
				a.put(row("RIGHTOWNERGGUID", g, "ACCESSRIGHT", 65535));
			}
		} else if (o.permissions.length() == 0) {
			a.put(row("RIGHTOWNERGGUID", "00000000000000000000000000000000", "ACCESSRIGHT", 65535));
		}
		for (int i = 0; i < o.permissions.length(); i++) {
			JSONObject pm = o.permissions.getJSONObject(i);
			a.put(row("RIGHTOWNERGGUID", pm.getString("RIGHTOWNERGGUID"), "ACCESSRIGHT", pm.optInt("ACCESSRIGHT", 65535)));
		}
		return a;
	}

	/** The objects of a dependent type that refer to the parent in one of their fields. */
	List<Obj> dependents(Obj parent, String depType) throws HttpError {
		List<Obj> result = new ArrayList<Obj>();
		for (Obj o : type(depType).objects) {
			for (Iterator<String> it = o.fields.keys(); it.hasNext();) {
				String k = it.next();
				if (!k.equals("GGUID") && parent.gguid().equalsIgnoreCase(o.fields.optString(k))) {
					result.add(o);
					break;
				}
			}
		}
		return result;
	}

	JSONObject ugrJson(Ugr u) throws JSONException {
		JSONObject j = row("GGUID", u.gguid, "DISPLAYNAME", u.displayName, "DESCRIPTION", u.description);
		if (u.type.equals("GROUP")) {
			JSONArray m = new JSONArray();
			for (String g : u.members) {
				Ugr member = ugrs.get(g.toUpperCase(Locale.ENGLISH));
				if (member != null) {
					m.put(row("GGUID", member.gguid, "DISPLAYNAME", member.displayName, "DESCRIPTION", member.description));
				}
			}
			j.put("members", m);
		}
		return j;
	}

	JSONArray ugrList(String kind) throws JSONException {
		JSONArray a = new JSONArray();
		for (Ugr u : ugrs.values()) {
			if (u.type.equals(kind)) {
				a.put(ugrJson(u));
			}
		}
		return a;
	}

	/** Fills "${FIELD}" placeholders of a report template with the object's fields. */
	static String fillTemplate(String html, Obj o) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (int s; (s = html.indexOf("${", i)) >= 0;) {
			int e = html.indexOf('}', s);
			if (e < 0) {
				break;
			}
			String v = o.str(html.substring(s + 2, e).toUpperCase(Locale.ENGLISH));
			sb.append(html, i, s).append(v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;"));
			i = e + 1;
		}
		return sb.append(html.substring(i)).toString();
	}
}
