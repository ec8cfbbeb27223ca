/*
 * Stand-in for the real CRM server, for development and tests only. It is not the real server and
 * implements only what the app's ServerCalls send (see stubs/README.md).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.CrmStore.HttpError;
import stubs.CrmStore.Link;
import stubs.CrmStore.Obj;
import stubs.CrmStore.Type;
import stubs.CrmStore.Ugr;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's REST calls from the in-memory
 * {@link CrmStore}. The base path of the app (e.g. "/genesisrest.svc") is accepted and ignored.
 * <p>
 * Start: {@code java -cp <classes>:<org.json jar> stubs.StandInServer <data.json> <port> [serverVersion]};
 * in tests: {@code StandInServer s = StandInServer.start(dataFile, 0); ... s.getPort(); ... s.stop();}
 */
public class StandInServer implements HttpHandler {

	public static final String DEFAULT_SERVER_VERSION = "14.1.0.1";

	/** First path segments the server knows; any other first segment is taken as the base path. */
	private static final List<String> ROOTS = Arrays.asList("login", "type", "user", "group", "resource", "licence",
			"report", "mobileappsadditionalfields");

	private final CrmStore mStore;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private volatile String mServerVersion = DEFAULT_SERVER_VERSION;

	private StandInServer(File dataFile, int port) throws IOException {
		try {
			mStore = new CrmStore(dataFile);
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
	}

	/** Loads the data file and starts serving on 127.0.0.1:port (0 = a free port). */
	public static StandInServer start(File dataFile, int port) throws IOException {
		return start(dataFile, port, DEFAULT_SERVER_VERSION);
	}

	/** As {@link #start(File, int)}, with the server version that login reports. */
	public static StandInServer start(File dataFile, int port, String serverVersion) throws IOException {
		StandInServer s = new StandInServer(dataFile, port);
		s.mServerVersion = serverVersion;
		s.mServer.start();
		return s;
	}

	/** The port actually bound. */
	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The base URL the app would use: http://127.0.0.1:port/genesisrest.svc */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/genesisrest.svc";
	}

	public String getServerVersion() {
		return mServerVersion;
	}

	public void setServerVersion(String serverVersion) {
		mServerVersion = serverVersion;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: StandInServer <data.json> <port> [serverVersion]");
			System.exit(2);
		}
		StandInServer s = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : DEFAULT_SERVER_VERSION);
		System.out.println("Stand-in CRM server (development only) on " + s.getBaseUrl() + ", version " + s.getServerVersion());
	}

	// ---------------------------------------------------------------- HTTP

	/** One answer: status, content type and body. */
	private static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static Reply json(Object o) throws IOException {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
	}

	private static Reply text(String contentType, String s) throws IOException {
		return new Reply(200, contentType + "; charset=utf-8", s.getBytes("UTF-8"));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			synchronized (mStore) {
				r = route(ex);
			}
		} catch (HttpError e) {
			r = new Reply(e.status, "application/json; charset=utf-8", ("{\"error\":\"" + e.getMessage() + "\"}").getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "application/json; charset=utf-8", "{\"error\":\"unknown\"}".getBytes("UTF-8"));
		}
		ex.getResponseHeaders().set("Content-Type", r.contentType);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod().toUpperCase(Locale.ENGLISH);
		List<String> seg = new ArrayList<String>();
		for (String s : ex.getRequestURI().getRawPath().split("/")) {
			if (s.length() > 0) {
				seg.add(URLDecoder.decode(s, "UTF-8"));
			}
		}
		if (!seg.isEmpty() && !ROOTS.contains(seg.get(0).toLowerCase(Locale.ENGLISH))) {
			seg.remove(0);
		}
		if (seg.isEmpty()) {
			throw new HttpError(404, "not-found");
		}
		Map<String, String> p = query(ex.getRequestURI().getRawQuery());
		String root = seg.get(0).toLowerCase(Locale.ENGLISH);
		if (root.equals("licence")) {
			// Licence checks always answer "not activated".
			return json(new JSONObject().put("activated", false));
		}
		Ugr me = authenticate(ex);
		int n = seg.size();
		if (root.equals("login") && n == 1) {
			return json(new JSONObject().put("GGUID", me.gguid).put("DISPLAYNAME", me.displayName)
					.put("DESCRIPTION", me.description).put("serverVersion", mServerVersion));
		} else if (root.equals("user") && n == 2 && seg.get(1).equals("list")) {
			return json(mStore.ugrList("USER"));
		} else if (root.equals("user") && n == 3 && seg.get(2).equals("address")) {
			Ugr u = mStore.ugrs.get(seg.get(1).toUpperCase(Locale.ENGLISH));
			if (u == null || u.addressGguid == null) {
				throw new HttpError(404, "not-found");
			}
			return json(new JSONObject().put("GGUID", u.addressGguid));
		} else if (root.equals("group") && n == 2 && seg.get(1).equals("full")) {
			return json(mStore.ugrList("GROUP"));
		} else if (root.equals("resource") && n == 2 && seg.get(1).equals("list")) {
			return json(mStore.ugrList("RESOURCE"));
		} else if (root.equals("report") && n == 3 && seg.get(2).equals("html")) {
			for (Obj o : mStore.type("report").objects) {
				if (seg.get(1).equalsIgnoreCase(o.str("VIEWID")) && o.html != null) {
					return text("text/html", o.html);
				}
			}
		} else if (root.equals("mobileappsadditionalfields") && n == 1) {
			return text("text/xml", "<AdditionalFields/>");
		} else if (root.equals("type")) {
			return routeType(ex, method, seg.subList(1, n), p, me);
		}
		throw new HttpError(404, "not-found");
	}

	/** Checks HTTP Basic auth on every request: 401 not-logged-in without, invalid-credential when wrong. */
	private Ugr authenticate(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			throw new HttpError(401, "not-logged-in");
		}
		String userPass;
		try {
			userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new HttpError(401, "invalid-credential");
		}
		int colon = userPass.indexOf(':');
		Ugr u = colon < 0 ? null : mStore.authenticate(userPass.substring(0, colon), userPass.substring(colon + 1));
		if (u == null) {
			throw new HttpError(401, "invalid-credential");
		}
		return u;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (kv.length() > 0) {
					p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8").toLowerCase(Locale.ENGLISH),
							eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static JSONObject body(HttpExchange ex) throws IOException, HttpError {
		try {
			return new JSONObject(new String(CrmStore.readAll(ex.getRequestBody()), "UTF-8"));
		} catch (JSONException e) {
			throw new HttpError(400, "bad-request");
		}
	}

	private static String gguidParam(String g) throws HttpError {
		if (g == null || !CrmStore.GGUID.matcher(g).matches()) {
			throw new HttpError(400, "bad-request");
		}
		return g;
	}

	/** Everything under /type (seg = the segments after "type"). */
	private Reply routeType(HttpExchange ex, String method, List<String> seg, Map<String, String> p, Ugr me) throws Exception {
		int n = seg.size();
		if (n == 0) {
			JSONArray a = new JSONArray();
			for (Type t : mStore.types.values()) {
				a.put(new JSONObject().put("name", t.name).put("searchFieldsTitle", t.searchFieldsTitle));
			}
			return json(a);
		}
		Type t = mStore.type(seg.get(0));
		String s1 = n > 1 ? seg.get(1) : null;
		boolean isGguid = s1 != null && CrmStore.GGUID.matcher(s1).matches();
		if (n == 1 && method.equals("GET")) {
			return json(mStore.list(mStore.inView(t, null, me), p));
		} else if (n == 1 && method.equals("POST")) {
			Obj o = mStore.create(t.name, body(ex), me);
			return json(new JSONObject().put("GGUID", o.gguid()));
		} else if (n == 2 && s1.equals("view")) {
			JSONArray a = new JSONArray();
			// The views of "report" are its reports (the objects), each downloaded as /report/<VIEWID>/html.
			List<JSONObject> views = t.views;
			if (t.name.equals("report")) {
				views = new ArrayList<JSONObject>();
				for (Obj o : t.objects) {
					views.add(o.fields);
				}
			}
			for (JSONObject v : views) {
				String id = v.getString("VIEWID");
				a.put(CrmStore.row("VIEWID", id, "VIEWURI", v.optString("VIEWURI", "/type/" + t.name + "/view/" + id),
						"VIEWNAME", v.optString("VIEWNAME", id), "VIEWTYPE", v.optString("VIEWTYPE", "LIST"),
						"PUBLICVIEW", v.optString("PUBLICVIEW", "true"), "DELETABLE", v.optString("DELETABLE", "false"),
						"SYSTEMDEFAULT", v.optString("SYSTEMDEFAULT", "false")));
			}
			return json(a);
		} else if (n == 3 && s1.equals("view")) {
			return json(mStore.list(mStore.inView(t, seg.get(2), me), p));
		} else if (n == 2 && s1.equals("schema")) {
			return json(new JSONObject().put("name", t.name).put("properties", new JSONObject().put("fields", t.schema)));
		} else if (n == 2 && s1.equals("description")) {
			return json(t.description != null ? t.description
					: new JSONObject().put("isUserSensitive", "false").put("dataObjectTypePermission", 65535));
		} else if (n == 2 && s1.equalsIgnoreCase("mobileAppsTypeDefinition")) {
			return text("text/xml", t.additionalFields != null ? t.additionalFields : "<AdditionalFields/>");
		} else if (n == 2 && s1.equals("reporttemplate")) {
			JSONArray a = new JSONArray();
			for (JSONObject rt : mStore.reportTemplates) {
				if (rt.optString("type").equalsIgnoreCase(t.name)) {
					a.put(CrmStore.row("GGUID", rt.getString("GGUID"), "KEYWORD", rt.getString("KEYWORD")));
				}
			}
			return json(a);
		} else if (n == 2 && s1.equals("template") && method.equals("GET")) {
			JSONArray a = new JSONArray();
			String lt = p.get("linked-to-type");
			for (JSONObject qt : mStore.questionnaireTemplates) {
				if (lt == null || qt.optString("linkedToType").equalsIgnoreCase(lt)) {
					a.put(CrmStore.row("GGUID", qt.getString("GGUID"), "KEYWORD", qt.getString("KEYWORD")));
				}
			}
			return json(a);
		} else if (n == 3 && s1.equals("template") && method.equals("POST")) {
			return json(new JSONObject().put("GGUID", questionnaireFromTemplate(t, seg.get(2), p.get("parent"), me).gguid()));
		} else if (n == 2 && s1.equals("file") && method.equals("POST")) {
			return json(new JSONObject().put("GGUID", uploadDocument(ex, t, me).gguid()));
		} else if (isGguid) {
			return routeObject(ex, method, mStore.get(t.name, s1), seg.subList(2, n), p, me);
		}
		throw new HttpError(n == 2 ? 404 : 400, n == 2 ? "not-found" : "bad-request");
	}

	/** Everything under /type/<t>/<gguid> (seg = the segments after the gguid). */
	private Reply routeObject(HttpExchange ex, String method, Obj o, List<String> seg, Map<String, String> p, Ugr me) throws Exception {
		int n = seg.size();
		String s0 = n > 0 ? seg.get(0) : null;
		if (n == 0 && method.equals("GET")) {
			return json(CrmStore.toJson(o, p.get("fields") == null ? null : CrmStore.upperSet(p.get("fields"))));
		} else if (n == 0 && method.equals("PUT")) {
			JSONObject b = body(ex);
			CrmStore.checkChange(o, ex.getRequestHeaders().getFirst("If-Match"));
			CrmStore.applyFields(o, b);
			o.fields.put("_ETAG", CrmStore.newEtag());
			return json(new JSONObject().put("fields", new JSONObject().put("GGUID", o.gguid()).put("_ETAG", o.str("_ETAG"))));
		} else if (n == 0 && method.equals("DELETE")) {
			CrmStore.checkChange(o, ex.getRequestHeaders().getFirst("If-Match"));
			mStore.delete(o);
			return json(new JSONObject().put("deleted", true));
		} else if (n == 1 && s0.equals("image") && method.equals("GET")) {
			if (o.image == null) {
				throw new HttpError(404, "not-found");
			}
			return new Reply(200, "image/jpeg", o.image);
		} else if (n == 1 && s0.equals("image") && method.equals("PUT")) {
			o.image = CrmStore.readAll(ex.getRequestBody());
			o.fields.put("_ETAG", CrmStore.newEtag());
			return json(new JSONObject().put("_ETAG", o.str("_ETAG")));
		} else if (n == 1 && s0.equals("file") && o.file != null) {
			return new Reply(200, o.fileMime, o.file);
		} else if (n == 1 && s0.equals("raw") && o.raw != null) {
			return new Reply(200, "message/rfc822", o.raw);
		} else if (n == 1 && s0.equals("dossier")) {
			return json(mStore.dossier(o, p));
		} else if (n == 1 && s0.equals("permission")) {
			return json(mStore.permissions(o));
		} else if (n == 1 && s0.equals("participant")) {
			return json(mStore.participants(o));
		} else if (n == 2 && s0.equals("participant")) {
			String g = gguidParam(seg.get(1));
			if (method.equals("POST")) {
				if (!mStore.isParticipantCandidate(g)) {
					throw new HttpError(404, "not-found");
				}
				if (o.participants == null) {
					o.participants = new ArrayList<String>();
				}
				if (!CrmStore.upperSet(o.participants).contains(g.toUpperCase(Locale.ENGLISH))) {
					o.participants.add(g);
				}
			} else if (method.equals("DELETE") && o.participants != null) {
				for (int i = o.participants.size() - 1; i >= 0; i--) {
					if (o.participants.get(i).equalsIgnoreCase(g)) {
						o.participants.remove(i);
					}
				}
			}
			return json(new JSONObject().put("ok", true));
		} else if (n == 2 && s0.equals("dependenttype")) {
			return json(mStore.list(mStore.dependents(o, seg.get(1)), p));
		} else if (n == 2 && s0.equals("reporttemplate")) {
			for (JSONObject rt : mStore.reportTemplates) {
				if (rt.getString("GGUID").equalsIgnoreCase(seg.get(1))) {
					return text("text/html", CrmStore.fillTemplate(rt.optString("html"), o));
				}
			}
		} else if (n == 3 && s0.equals("link")) {
			Obj other = mStore.get(seg.get(1), gguidParam(seg.get(2)));
			if (method.equals("POST")) {
				mStore.addLink(o.gguid(), other.gguid(), p.get("attribute"));
			} else if (method.equals("DELETE")) {
				Link l = mStore.findLink(o.gguid(), other.gguid());
				if (l == null) {
					throw new HttpError(404, "not-found");
				}
				mStore.links.remove(l);
			}
			return json(new JSONObject().put("ok", true));
		}
		throw new HttpError(404, "not-found");
	}

	/** POST /type/gwquestionaire/template/<tg>?parent=<g>: a new questionnaire linked to the parent. */
	private Obj questionnaireFromTemplate(Type t, String templateGguid, String parentGguid, Ugr me) throws Exception {
		JSONObject template = null;
		for (JSONObject qt : mStore.questionnaireTemplates) {
			if (qt.getString("GGUID").equalsIgnoreCase(templateGguid)) {
				template = qt;
			}
		}
		Obj parent = mStore.find(gguidParam(parentGguid));
		if (template == null || parent == null) {
			throw new HttpError(404, "not-found");
		}
		JSONObject f = new JSONObject().put("KEYWORDMASTERCOPY", template.getString("KEYWORD")).put("GWQSTATUS", "new")
				.put("QUESTIONAIRESCORE", 0).put("INSERTTIMESTAMP", CrmStore.now()).put("INSERTUSER", me.displayName)
				.put("UPDATETIMESTAMP", CrmStore.now()).put("UPDATEUSER", me.displayName);
		Obj o = mStore.create(t.name, new JSONObject().put("fields", f), me);
		mStore.addLink(parent.gguid(), o.gguid(), null);
		return o;
	}

	/** POST /type/document/file: body = the file (or a multipart form with one file), name in X-File-Name. */
	private Obj uploadDocument(HttpExchange ex, Type t, Ugr me) throws Exception {
		byte[] data = CrmStore.readAll(ex.getRequestBody());
		String name = ex.getRequestHeaders().getFirst("X-File-Name");
		String mime = ex.getRequestHeaders().getFirst("Content-Type");
		if (mime != null && mime.startsWith("multipart/form-data")) {
			// Take the first part that carries a file name.
			String all = new String(data, "ISO-8859-1");
			String boundary = "--" + mime.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
				if (headEnd > 0 && m.find() && m.start() < headEnd) {
					name = name != null ? name : m.group(1);
					java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(part.substring(0, headEnd));
					mime = ct.find() ? ct.group(1).trim() : null;
					data = part.substring(headEnd + 4, part.length() - 2).getBytes("ISO-8859-1");
					break;
				}
			}
		}
		if (data.length == 0) {
			throw new HttpError(400, "bad-request");
		}
		name = name == null ? "photo.jpg" : name;
		if (mime == null || mime.startsWith("multipart/") || mime.startsWith("application/octet-stream")) {
			mime = URLConnection.guessContentTypeFromName(name) != null ? URLConnection.guessContentTypeFromName(name) : "application/octet-stream";
		}
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH) : "";
		JSONObject f = new JSONObject().put("KEYWORD", name).put("TYPE", "Photo").put("GWFILETYPE", ext)
				.put("GWDOCUMENTSIZE", data.length).put("INSERTTIMESTAMP", CrmStore.now()).put("INSERTUSER", me.displayName)
				.put("UPDATETIMESTAMP", CrmStore.now()).put("UPDATEUSER", me.displayName);
		Obj o = mStore.create(t.name, new JSONObject().put("fields", f), me);
		o.file = data;
		o.fileMime = mime;
		return o;
	}
}
