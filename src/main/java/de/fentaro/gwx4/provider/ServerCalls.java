package de.fentaro.gwx4.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.exceptions.InvalidCredentialException;
import de.fentaro.gwx4.provider.exceptions.InvalidLicenceException;
import de.fentaro.gwx4.provider.exceptions.LowServerVersionException;
import de.fentaro.gwx4.provider.exceptions.LowerThanMinSupportedServerVersionException;
import de.fentaro.gwx4.provider.exceptions.NoChangeOwnerPermissionException;
import de.fentaro.gwx4.provider.exceptions.NoWritingPermissionException;
import de.fentaro.gwx4.provider.exceptions.NotLoggedInException;
import de.fentaro.gwx4.provider.exceptions.ParallelEditingException;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP client to the CRM server (Apache HttpClient). One session per caller pid holds the
 * server, the credentials and the settings; every call authenticates with HTTP Basic auth
 * (user:password of the login) and sends the header {@code X-Client: <client>} (the tenant given to
 * setServer). All answers are JSON unless noted.
 * <p>
 * This is the one place where the protocol is written down. Base URL = session base path =
 * {@code <http|https>://<host>[:<port>]/<path>} (path "genesisrest.svc" for GW). Paths below are
 * relative to it; a "type path" p of the list/object calls becomes {@code /type/<p>} with doubled
 * slashes folded and no trailing slash.
 *
 * <pre>
 * call                                   HTTP    path                                                        answer
 * login                                  GET     /login                                                      {"GGUID","DISPLAYNAME","DESCRIPTION","serverVersion":"14.1.0.1"}
 * getDataObject/getFullObjectList/
 *   getObjectList                        GET     /type/&lt;p&gt;                                                  object {"fields":{..},"writable":bool} or array of objects
 * createDataObject                       POST    /type/&lt;type&gt; (body = createJSONObject)                     {"GGUID":"&lt;32hex&gt;"}
 * updateDataObject                       PUT     /type/&lt;type&gt;/&lt;gguid&gt; (If-Match: &lt;etag&gt; when not null)  {"fields":{"GGUID","_ETAG"}}
 * deleteDataObject                       DELETE  /type/&lt;type&gt;/&lt;gguid&gt; (If-Match as above)              {"deleted":true}
 * insertParticipantObject                POST    /type/&lt;parentType&gt;/&lt;parentGguid&gt;/&lt;type&gt;/&lt;gguid&gt;       {"ok":true}
 * deleteParticipantObject                DELETE  same path                                                   {"ok":true}
 * getDataObjectSchema                    GET     /type/&lt;t&gt;/schema                                           {"name":t,"properties":{"fields":{FIELD:{displayname,type,..}}}}
 * getDataObjectDescription               GET     /type/&lt;t&gt;/description                                      {"isUserSensitive":"false","dataObjectTypePermission":65535}
 * getObject/getArray/getString           GET     &lt;absPath&gt; as given, e.g. /user/list, /group/full,          object / array / text (XML)
 *                                                /resource/list, /type/&lt;t&gt;/mobileAppsTypeDefinition
 * getUser/Group/ResourceListFromWebService GET   /user/list, /group/full, /resource/list ?object-type=APPOINTMENT  array of {"fields":{GGUID,DISPLAYNAME,DESCRIPTION}} (+"members":[..])
 * getObjectTypeListFromWebService        GET     /type                                                       array of {"name":"address","searchFieldsTitle":".."}
 * checkUserActivated                     GET     /licence/&lt;licenceName&gt;                                     {"activated":bool}
 * getImageBitmap                         GET     /type/address/&lt;g&gt;/image                                    image/jpeg bytes; 404 when the contact has none
 * updateContactImage                     PUT     /type/address/&lt;g&gt;/image (body = JPEG bytes)                {"_ETAG":"&lt;new etag of the address&gt;"}
 * getAddressIdFromParticipantId          GET     /user/&lt;g&gt;/address                                         {"GGUID":"&lt;address gguid&gt;"} or 404
 * linkObjectsOnService                   POST    /type/&lt;a.type&gt;/&lt;a.gguid&gt;/link/&lt;b.type&gt;/&lt;b.gguid&gt;[?attribute=&lt;a&gt;]  {"ok":true}
 * unlinkObjectsOnService                 DELETE  same path                                                   {"ok":true}
 * getReportTemplateFromWebservice        GET     /type/&lt;parentType&gt;/reporttemplate                          array of {"fields":{GGUID,KEYWORD}}
 * getQuestionnaireTemplateFromWebservice GET     /type/gwquestionaire/template?linked-to-type=&lt;parent.type&gt;  array of {"fields":{GGUID,KEYWORD}}
 * createQuestionnaireFromTemplate        POST    /type/gwquestionaire/template/&lt;templateGguid&gt;?parent=&lt;parentGguid&gt;  {"GGUID":"&lt;new questionnaire&gt;"}
 * getSearchContactList                   GET     /type/address?search=&lt;text&gt;&amp;fields=NAME,CHRISTIANNAME,COMPNAME,GGUID,PHONEFIELDSTR1..10  array of objects
 * DownloadTask type 1 (document)         GET     /type/document/&lt;gguid&gt;/file                               file bytes (Content-Type = MIME type)
 * DownloadTask type 2 (report)           GET     /report/&lt;viewId&gt;/html                                      text/html
 * DownloadTask type 3 (from template)    GET     /type/&lt;parentType&gt;/&lt;parentGguid&gt;/reporttemplate/&lt;templateGguid&gt;  text/html
 * DownloadTask type 5 (raw e-mail)       GET     /type/emailstore/&lt;gguid&gt;/raw                               message/rfc822 bytes
 * httpPostImageCall (photo upload)       POST    /type/document/file (body = image bytes, header X-File-Name) {"GGUID":"&lt;new document&gt;"}
 * </pre>
 *
 * Object types in link and template paths are sent in lower case. List parameters go into the query
 * string (UTF-8, spaces as %20; parameters with a null value are left out): fields, page (1-based),
 * entries-per-page, order-by, search, interval-start / interval-end (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
 * UTC), team-filter, linked-to, linked-to-type, linked-to-attributes, object-types, object-type.
 * <p>
 * Errors come as an HTTP status with the body {"error":"&lt;code&gt;"} and are thrown as: 400
 * ServerException("bad-request"), 401 InvalidCredentialException (NotLoggedInException for
 * "not-logged-in"), 403 NoWritingPermissionException (NoChangeOwnerPermissionException for
 * "no-change-owner-permission"), 404 ServerException("not-found"), 412 ParallelEditingException,
 * the code "invalid-licence" InvalidLicenceException, anything else ServerException(code or
 * "unknown"). Network exceptions (unknown host, timeout, refused connection, untrusted certificate)
 * propagate unchanged; ErrorLog turns them into codes. Without an active network every call throws
 * ServerException("no-internet-connection").
 */
public class ServerCalls {

	private static FileLogger.Logger logger = FileLogger.getLogger(ServerCalls.class.getSimpleName());

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String SEARCH_CONTACT_FIELDS = "NAME,CHRISTIANNAME,COMPNAME,GGUID,PHONEFIELDSTR1,PHONEFIELDSTR2,"
			+ "PHONEFIELDSTR3,PHONEFIELDSTR4,PHONEFIELDSTR5,PHONEFIELDSTR6,PHONEFIELDSTR7,PHONEFIELDSTR8,PHONEFIELDSTR9,"
			+ "PHONEFIELDSTR10";

	/**
	 * Error codes after which FragmentBase.checkError shows the connection error dialog.
	 */
	public static final Collection<String> LOGOUT_ERRORS = Collections.unmodifiableList(Arrays.asList("not-logged-in",
			"invalid-credential", "no-internet-connection", "unknown-host", "timeout", "connect", "url-format",
			"ssl-peer-unverified"));

	private static ServerCalls instance;

	private static ConnectivityManager connectivityManager;

	private final ConcurrentHashMap<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

	private ServerCalls() {
	}

	/**
	 * The single instance; needs no Context.
	 */
	public static synchronized ServerCalls getInstance() {
		if (instance == null) {
			instance = new ServerCalls();
		}
		return instance;
	}

	/**
	 * Used before every request to check that a network is active.
	 */
	public static void setConnectivityManager(ConnectivityManager cm) {
		connectivityManager = cm;
	}

	// *******************************************************************************************
	// ************************************** sessions *******************************************
	// *******************************************************************************************

	/**
	 * The session of the pid; created with default values when there is none yet.
	 */
	public Session getSession(int pid) {
		Session s = sessions.get(pid);
		if (s == null) {
			Session n = new Session();
			s = sessions.putIfAbsent(pid, n);
			if (s == null) {
				s = n;
			}
		}
		return s;
	}

	/**
	 * A new session for the pid, replacing any old one. It is the first call of every login.
	 */
	public Session createSession(int pid) {
		Session s = new Session();
		Session old = sessions.put(pid, s);
		if (old != null) {
			old.closeClient();
		}
		return s;
	}

	/**
	 * Stores the server of the session and builds its base path. host carries the protocol
	 * ("http://h" or "https://h"); port -1 means none.
	 */
	public boolean setServer(int pid, String host, int port, String path, String client, int serverId) {
		Session s = getSession(pid);
		s.host = host;
		s.port = port;
		s.path = path;
		s.client = client;
		s.serverId = serverId;
		String p = path == null ? "" : path.trim();
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		s.basePath = host + (port != -1 ? ":" + port : "") + (p.length() > 0 ? "/" + p : "");
		logger.d("setServer: " + s.basePath);
		return true;
	}

	public String getSessionHostWithoutProtocol(int pid) {
		return getSession(pid).getHost().replace("https://", "").replace("http://", "");
	}

	public String getSessionGGUIDAsText(int pid) {
		return getSession(pid).getGGUID().idAsText;
	}

	// *******************************************************************************************
	// *************************************** login *********************************************
	// *******************************************************************************************

	/**
	 * Logs in at the session's server and fills the session with the user and the server version.
	 * The version must reach Product.SUPPORTED_SERVER_VERSIONS[0]; a version that only reaches a
	 * later entry gives LowServerVersionException, one below every entry
	 * LowerThanMinSupportedServerVersionException. With selfSignedCert any certificate and host
	 * name is accepted.
	 */
	public void login(int pid, String user, String password, boolean selfSignedCert) throws JSONException, IOException,
			ServerException {
		Session s = getSession(pid);
		s.user = user;
		s.password = password;
		s.selfSignedCert = selfSignedCert;
		s.closeClient();

		JSONObject json = new JSONObject(requestString(s, new HttpGet(toUri(s, "/login", null))));
		s.gguid = new Gguid(json.getString("GGUID"));
		s.displayName = json.optString("DISPLAYNAME", null);
		s.description = json.optString("DESCRIPTION", null);
		s.serverVersion = json.optString("serverVersion", null);
		logger.i("logged in, server version " + s.serverVersion);

		if (Product.NEED_CHECK_VERSION) {
			int index = findServerVersionIndex(s.serverVersion);
			if (index == -1) {
				throw new LowerThanMinSupportedServerVersionException();
			} else if (index > 0) {
				throw new LowServerVersionException();
			}
		}
	}

	/**
	 * The server version of the last login, e.g. "14.1.0.1", or null.
	 */
	public String getServerVersionString(int pid) {
		return getSession(pid).serverVersion;
	}

	/**
	 * The index of the first entry of Product.SUPPORTED_SERVER_VERSIONS that the server version
	 * reaches; 0 when it reaches none.
	 */
	public int checkServerVersion(int pid) {
		int index = findServerVersionIndex(getSession(pid).serverVersion);
		return index == -1 ? 0 : index;
	}

	private static int findServerVersionIndex(String version) {
		int[] v = parseVersion(version);
		for (int i = 0; i < Product.SUPPORTED_SERVER_VERSIONS.length; i++) {
			Product.AppVersion a = Product.SUPPORTED_SERVER_VERSIONS[i];
			int[] min = new int[] { a.minProductVersion, a.minMajor, a.minMinor, a.minBuildDateint };
			int c = 0;
			for (int j = 0; j < min.length && c == 0; j++) {
				c = v[j] < min[j] ? -1 : (v[j] > min[j] ? 1 : 0);
			}
			if (c >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * "14.1.0.1" gives {14, 1, 0, 1}; missing or non-numeric parts count as 0.
	 */
	private static int[] parseVersion(String version) {
		int[] v = new int[4];
		if (version != null) {
			String[] parts = version.trim().split("\\.");
			for (int i = 0; i < parts.length && i < v.length; i++) {
				String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
				try {
					v[i] = digits.length() > 0 ? Integer.parseInt(digits) : 0;
				} catch (NumberFormatException e) {
					v[i] = 0;
				}
			}
		}
		return v;
	}

	/**
	 * Asks the server whether the licence is activated for the user. Only the server's answer can
	 * make this true.
	 */
	public boolean checkUserActivated(int pid, String licenceName) throws IOException, JSONException, ServerException {
		Session s = getSession(pid);
		JSONObject json = new JSONObject(requestString(s, new HttpGet(toUri(s, "/licence/" + licenceName, null))));
		return json.optBoolean("activated", false);
	}

	// *******************************************************************************************
	// ************************************ data objects *****************************************
	// *******************************************************************************************

	public JSONObject getDataObject(int pid, String path, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		Session s = getSession(pid);
		return new JSONObject(requestString(s, new HttpGet(toUri(s, typePath(path), qp))));
	}

	public JSONObject getDataObject(int pid, String dataObjectType, String gguid, QueryParameter[] qp)
			throws ServerException, IOException, JSONException {
		return getDataObject(pid, dataObjectType + "/" + gguid, qp);
	}

	public JSONArray getFullObjectList(int pid, String path, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		Session s = getSession(pid);
		return new JSONArray(requestString(s, new HttpGet(toUri(s, typePath(path), qp))));
	}

	public JSONArray getObjectList(int pid, String path, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		return getFullObjectList(pid, path, qp);
	}

	public JSONObject getDataObjectSchema(int pid, String dataObjectType) throws ServerException, IOException,
			JSONException {
		return getDataObject(pid, dataObjectType + "/schema", null);
	}

	public JSONObject getDataObjectDescription(int pid, String dataObjectType) throws ServerException, IOException,
			JSONException {
		return getDataObject(pid, dataObjectType + "/description", null);
	}

	/**
	 * Creates the object from the body (see ProviderEntity.createJSONObject) and returns its new id.
	 */
	public Gguid createDataObject(int pid, String type, JSONObject body) throws ServerException, IOException,
			JSONException {
		Session s = getSession(pid);
		HttpPost post = new HttpPost(toUri(s, typePath(type), null));
		post.setEntity(jsonEntity(body));
		return new Gguid(new JSONObject(requestString(s, post)).getString("GGUID"));
	}

	/**
	 * Changes the object; a stale eTag gives ParallelEditingException.
	 */
	public boolean updateDataObject(int pid, String type, String gguid, JSONObject body, String eTag)
			throws ServerException, IOException, JSONException {
		Session s = getSession(pid);
		HttpPut put = new HttpPut(toUri(s, typePath(type + "/" + gguid), null));
		setIfMatch(put, eTag);
		put.setEntity(jsonEntity(body));
		requestString(s, put);
		return true;
	}

	public boolean deleteDataObject(int pid, String type, String gguid, String eTag) throws ServerException,
			IOException, JSONException {
		Session s = getSession(pid);
		HttpDelete delete = new HttpDelete(toUri(s, typePath(type + "/" + gguid), null));
		setIfMatch(delete, eTag);
		requestString(s, delete);
		return true;
	}

	/**
	 * Adds the object (e.g. a participant) to its parent (e.g. an appointment).
	 */
	public boolean insertParticipantObject(int pid, String parentType, String parentGguid, String type, String gguid)
			throws ServerException, IOException, JSONException {
		Session s = getSession(pid);
		requestString(s, new HttpPost(toUri(s, typePath(parentType + "/" + parentGguid + "/" + type + "/" + gguid), null)));
		return true;
	}

	public boolean deleteParticipantObject(int pid, String parentType, String parentGguid, String type, String gguid)
			throws ServerException, IOException, JSONException {
		Session s = getSession(pid);
		requestString(s, new HttpDelete(toUri(s, typePath(parentType + "/" + parentGguid + "/" + type + "/" + gguid), null)));
		return true;
	}

	/**
	 * GET of basePath + absPath, as JSON object.
	 */
	public JSONObject getObject(int pid, String absPath, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		return new JSONObject(getString(pid, absPath, qp));
	}

	/**
	 * GET of basePath + absPath, as JSON array.
	 */
	public JSONArray getArray(int pid, String absPath, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		return new JSONArray(getString(pid, absPath, qp));
	}

	/**
	 * GET of basePath + absPath, as text.
	 */
	public String getString(int pid, String absPath, QueryParameter[] qp) throws ServerException, IOException,
			JSONException {
		Session s = getSession(pid);
		return requestString(s, new HttpGet(toUri(s, absPath, qp)));
	}

	// *******************************************************************************************
	// ********************************* lists for the UI ****************************************
	// *******************************************************************************************

	public JSONArray getUserListFromWebService(int pid) throws ServerException, IOException, JSONException {
		return getArray(pid, "/user/list", appointmentObjectType());
	}

	public JSONArray getGroupListFromWebService(int pid) throws ServerException, IOException, JSONException {
		return getArray(pid, "/group/full", appointmentObjectType());
	}

	public JSONArray getResourceListFromWebService(int pid) throws ServerException, IOException, JSONException {
		return getArray(pid, "/resource/list", appointmentObjectType());
	}

	private static QueryParameter[] appointmentObjectType() {
		return new QueryParameter[] { new QueryParameter<String>("object-type", "APPOINTMENT") };
	}

	/**
	 * The object types of the server by their lower-case name (the data object type), each with its
	 * search hint ("searchFieldsTitle").
	 */
	public HashMap<String, JSONObject> getObjectTypeListFromWebService(int pid) throws ServerException, IOException,
			JSONException {
		JSONArray array = getArray(pid, "/type", null);
		HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			map.put(o.getString("name").toLowerCase(Locale.ENGLISH), o);
		}
		return map;
	}

	public JSONArray getReportTemplateFromWebservice(int pid, String parentType) throws ServerException, IOException,
			JSONException {
		return getArray(pid, "/type/" + parentType.toLowerCase(Locale.ENGLISH) + "/reporttemplate", null);
	}

	public JSONArray getQuestionnaireTemplateFromWebservice(int pid, LinkItem parent) throws ServerException,
			IOException, JSONException {
		return getArray(pid, "/type/gwquestionaire/template", new QueryParameter[] { new QueryParameter<String>(
				"linked-to-type", parent.getType().toLowerCase(Locale.ENGLISH)) });
	}

	/**
	 * Creates a questionnaire for the parent from the template and returns its id; the caller links
	 * it.
	 */
	public Gguid createQuestionnaireFromTemplate(int pid, Gguid template, Gguid parent) throws JSONException,
			IOException, URISyntaxException, ServerException {
		Session s = getSession(pid);
		HttpPost post = new HttpPost(buildUri(s, "/type/gwquestionaire/template/" + template.idAsText,
				new QueryParameter[] { new QueryParameter<String>("parent", parent.idAsText) }));
		return new Gguid(new JSONObject(requestString(s, post)).getString("GGUID"));
	}

	public JSONArray getSearchContactList(int pid, String text) throws ServerException, IOException, JSONException {
		return getArray(pid, "/type/address", new QueryParameter[] { new QueryParameter<String>("search", text),
				new QueryParameter<String>("fields", SEARCH_CONTACT_FIELDS) });
	}

	// *******************************************************************************************
	// *************************************** links *********************************************
	// *******************************************************************************************

	/**
	 * Links a and b (a dossier link), with an optional link attribute.
	 */
	public boolean linkObjectsOnService(int pid, LinkItem a, LinkItem b, String attribute) throws IOException,
			URISyntaxException, ServerException, JSONException {
		Session s = getSession(pid);
		requestString(s, new HttpPost(linkUri(s, a, b, attribute)));
		return true;
	}

	public boolean unlinkObjectsOnService(int pid, LinkItem a, LinkItem b, String attribute) throws IOException,
			URISyntaxException, ServerException, JSONException {
		Session s = getSession(pid);
		requestString(s, new HttpDelete(linkUri(s, a, b, attribute)));
		return true;
	}

	private static URI linkUri(Session s, LinkItem a, LinkItem b, String attribute) throws URISyntaxException {
		return buildUri(s, "/type/" + a.getType().toLowerCase(Locale.ENGLISH) + "/" + a.getGguidAsText() + "/link/"
				+ b.getType().toLowerCase(Locale.ENGLISH) + "/" + b.getGguidAsText(),
				new QueryParameter[] { new QueryParameter<String>("attribute", attribute) });
	}

	// *******************************************************************************************
	// *********************************** contact images ****************************************
	// *******************************************************************************************

	/**
	 * Downloads the image of the contact (address) and returns it; a contact without one gives
	 * ServerException("not-found"), which the callers take as "no image". The
	 * running download is posted to h (what 64) so it can be cancelled; an OutOfMemoryError while
	 * decoding is posted as what 63.
	 */
	public Bitmap getImageBitmap(String gguid, Handler h) throws IOException, URISyntaxException, ServerException {
		Session s = getSession(Binder.getCallingPid());
		DownloadImagesTask task = new DownloadImagesTask(new HttpGet(buildUri(s, "/type/address/" + gguid + "/image", null)));
		if (h != null) {
			Message.obtain(h, 64, task).sendToTarget();
		}
		byte[] bytes = EntityUtils.toByteArray(request(s, task.request).getEntity());
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (OutOfMemoryError e) {
			logger.e("contact image too large", e);
			if (h != null) {
				Message.obtain(h, 63).sendToTarget();
			}
			return null;
		}
	}

	/**
	 * Uploads the JPEG file as the image of the contact and returns the contact's new ETag.
	 */
	public ContactImageResponse updateContactImage(File f, Gguid gguid, int pid, String eTag) throws IOException,
			ServerException {
		Session s = getSession(pid);
		HttpPut put = new HttpPut(toUri(s, "/type/address/" + gguid.idAsText + "/image", null));
		setIfMatch(put, eTag);
		put.setEntity(new FileEntity(f, ContentType.create("image/jpeg")));
		String body = requestString(s, put);
		ContactImageResponse response = new ContactImageResponse();
		try {
			JSONObject json = new JSONObject(body);
			response.etag = json.isNull("_ETAG") ? null : json.getString("_ETAG");
		} catch (JSONException e) {
			logger.w("no etag in the image upload answer", e);
		}
		return response;
	}

	/**
	 * The address (contact) of a user participant, or null when the user has none.
	 */
	public String getAddressIdFromParticipantId(String participantGguid) throws IOException, JSONException,
			ServerException {
		Session s = getSession(Binder.getCallingPid());
		try {
			JSONObject json = new JSONObject(requestString(s, new HttpGet(toUri(s, "/user/" + participantGguid
					+ "/address", null))));
			return json.isNull("GGUID") ? null : json.getString("GGUID");
		} catch (ServerException e) {
			if ("not-found".equals(e.getErrorCode())) {
				return null;
			}
			throw e;
		}
	}

	// *******************************************************************************************
	// ******************************* raw calls (photo upload) **********************************
	// *******************************************************************************************

	/**
	 * Authenticated GET of an absolute url. The answer is returned whatever its status, with its body
	 * read into memory.
	 */
	public HttpResponse httpGetCall(int pid, String absoluteUrl) throws IOException, ServerException {
		return request(getSession(pid), new HttpGet(URI.create(absoluteUrl)), false);
	}

	/**
	 * Authenticated upload of the image file to an absolute url. The answer is returned whatever its
	 * status, with its body read into memory.
	 */
	public HttpResponse httpPostImageCall(int pid, String absoluteUrl, File image) throws IOException, ServerException {
		HttpPost post = new HttpPost(URI.create(absoluteUrl));
		post.setHeader("X-File-Name", image.getName());
		post.setEntity(new FileEntity(image, ContentType.create("image/jpeg")));
		return request(getSession(pid), post, false);
	}

	public boolean responseStatusSuccesfull(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		return status >= 200 && status < 300;
	}

	/**
	 * The id of the object created by the request ({"GGUID":..}).
	 */
	public Gguid toResultGGUID(HttpResponse response) throws IOException, JSONException, ServerException {
		return new Gguid(toJSONObject(response).getString("GGUID"));
	}

	/**
	 * The body of the answer as JSON; an error status is thrown as its exception.
	 */
	public JSONObject toJSONObject(HttpResponse response) throws IOException, JSONException, ServerException {
		String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), UTF8) : null;
		checkStatus(response, body);
		return new JSONObject(body);
	}

	// *******************************************************************************************
	// ************************************** helpers ********************************************
	// *******************************************************************************************

	/**
	 * "/type/" + p with doubled slashes folded and without a trailing slash.
	 */
	private static String typePath(String p) {
		String path = ("/type/" + p).replaceAll("/{2,}", "/");
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * basePath + path + the query string of the non-null parameters.
	 */
	private static URI buildUri(Session s, String path, QueryParameter[] qp) throws URISyntaxException {
		if (s.basePath == null) {
			throw new URISyntaxException("null", "no server set");
		}
		StringBuilder sb = new StringBuilder(s.basePath).append(path);
		if (qp != null) {
			boolean first = true;
			for (QueryParameter p : qp) {
				if (p == null || p.getValue() == null) {
					continue;
				}
				sb.append(first ? '?' : '&').append(encode(p.getName())).append('=').append(encode(String.valueOf(p.getValue())));
				first = false;
			}
		}
		return new URI(sb.toString());
	}

	/**
	 * buildUri for the calls that may not throw URISyntaxException: a bad url becomes an
	 * IllegalArgumentException (ErrorLog code "url-format").
	 */
	private static URI toUri(Session s, String path, QueryParameter[] qp) {
		try {
			return buildUri(s, path, qp);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static StringEntity jsonEntity(JSONObject body) {
		return new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
	}

	private static void setIfMatch(HttpRequestBase request, String eTag) {
		if (eTag != null) {
			request.setHeader("If-Match", eTag);
		}
	}

	/**
	 * Sends the request and returns the body text; an error status is thrown as its exception.
	 */
	private String requestString(Session s, HttpRequestBase request) throws IOException, ServerException {
		HttpEntity entity = request(s, request).getEntity();
		return entity != null ? EntityUtils.toString(entity, UTF8) : "";
	}

	/**
	 * Sends the request, reads the whole answer into memory and throws an error status as its
	 * exception.
	 */
	private HttpResponse request(Session s, HttpRequestBase request) throws IOException, ServerException {
		return request(s, request, true);
	}

	private HttpResponse request(Session s, HttpRequestBase request, boolean check) throws IOException, ServerException {
		CloseableHttpResponse response = send(s, request);
		try {
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} finally {
			response.close();
		}
		if (check && !responseStatusSuccesfull(response)) {
			checkStatus(response, response.getEntity() != null ? EntityUtils.toString(response.getEntity(), UTF8) : null);
		}
		return response;
	}

	/**
	 * Checks the network, adds credentials, client header and timeouts, and executes the request.
	 * The caller must close the answer.
	 */
	private CloseableHttpResponse send(Session s, HttpRequestBase request) throws IOException, ServerException {
		ConnectivityManager cm = connectivityManager;
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isConnected()) {
				throw new ServerException("no-internet-connection");
			}
		}
		if (s.user != null) {
			String credentials = s.user + ":" + (s.password != null ? s.password : "");
			request.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP));
		}
		if (s.client != null) {
			request.setHeader("X-Client", s.client);
		}
		request.setConfig(RequestConfig.custom().setConnectTimeout(s.connectionTimeout)
				.setSocketTimeout(s.connectionTimeout).setConnectionRequestTimeout(s.connectionTimeout).build());
		logger.d(request.getMethod() + " " + request.getURI());
		return s.getClient().execute(request);
	}

	/**
	 * Throws the exception that belongs to an error status; does nothing for 2xx.
	 */
	private static void checkStatus(HttpResponse response, String body) throws ServerException {
		int status = response.getStatusLine().getStatusCode();
		if (status >= 200 && status < 300) {
			return;
		}
		String code = null;
		if (body != null) {
			try {
				code = new JSONObject(body).optString("error", null);
			} catch (JSONException e) {
				code = null;
			}
		}
		logger.e("server answered " + status + " " + code);
		if ("invalid-licence".equals(code)) {
			throw new InvalidLicenceException();
		}
		switch (status) {
		case 400:
			throw new ServerException("bad-request");
		case 401:
			if ("not-logged-in".equals(code)) {
				throw new NotLoggedInException();
			}
			throw new InvalidCredentialException();
		case 403:
			if ("no-change-owner-permission".equals(code)) {
				throw new NoChangeOwnerPermissionException();
			}
			throw new NoWritingPermissionException();
		case 404:
			throw new ServerException("not-found");
		case 412:
			throw new ParallelEditingException();
		default:
			throw new ServerException(code != null ? code : "unknown");
		}
	}

	/**
	 * Downloads the file of the task (see DownloadTask) into its FileCache folder.
	 */
	private File download(DownloadTask task, String[] p) throws IOException, ServerException {
		Session s = getSession(task.mPid);
		String path;
		String folder = p[0];
		String name = p.length > 2 && p[2] != null && p[2].length() > 0 ? p[2] : p[0];
		switch (task.mType) {
		case FileCache.TYPE_DOCUMENT:
			path = "/type/document/" + p[0] + "/file";
			break;
		case FileCache.TYPE_REPORT:
			path = "/report/" + p[0] + "/" + p[1];
			break;
		case FileCache.TYPE_GENERATED_REPORT:
			// p[0] = "<parentGguid>/<templateGguid>", p[3] = parent type
			String[] ids = p[0].split("/");
			path = "/type/" + p[3].toLowerCase(Locale.ENGLISH) + "/" + ids[0] + "/reporttemplate/" + ids[1];
			break;
		case FileCache.TYPE_EMAIL_ATTACHMENT:
			path = "/type/emailstore/" + p[0] + "/raw";
			break;
		default:
			throw new IllegalArgumentException("unknown download type " + task.mType);
		}
		CloseableHttpResponse response = send(s, new HttpGet(toUri(s, path, null)));
		try {
			HttpEntity entity = response.getEntity();
			if (!responseStatusSuccesfull(response)) {
				checkStatus(response, entity != null ? EntityUtils.toString(entity, UTF8) : null);
			}
			String mimeType = entity != null ? ContentType.getOrDefault(entity).getMimeType() : null;
			String extension = p.length > 1 && p[1] != null && p[1].length() > 0 ? p[1] : MimeTypeMap.getSingleton()
					.getExtensionFromMimeType(mimeType);
			if (extension != null && extension.startsWith(".")) {
				extension = extension.substring(1);
			}
			if (mimeType == null || mimeType.equals(ContentType.APPLICATION_OCTET_STREAM.getMimeType())) {
				String m = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						extension.toLowerCase(Locale.ENGLISH)) : null;
				mimeType = m != null ? m : mimeType;
			}
			task.mMimeType = mimeType;
			String fileName = safeName(name) + (extension != null && !name.endsWith("." + extension) ? "." + safeName(extension) : "");
			File file = FileCache.getFile(task.mType, safeName(folder), fileName);
			task.mFile = file;
			if (entity == null) {
				return file;
			}
			long length = entity.getContentLength();
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (task.isCancelled()) {
						deletePartialFile(task, file);
						return null;
					}
					out.write(buffer, 0, n);
					done += n;
					if (length > 0) {
						int percent = (int) (done * 100 / length);
						if (percent != lastPercent) {
							lastPercent = percent;
							task.progress(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			response.close();
		}
	}

	/**
	 * Removes the partial file of a cancelled download.
	 */
	private static void deletePartialFile(DownloadTask task, File file) {
		logger.d("download cancelled, deleting " + file);
		task.mFile = null;
		if (!file.delete()) {
			logger.w("could not delete " + file);
		}
	}

	/**
	 * A file or folder name without path separators and other special characters.
	 */
	private static String safeName(String name) {
		return name.replaceAll("[^A-Za-z0-9._ -]", "_");
	}

	// *******************************************************************************************
	// ************************************* nested types ****************************************
	// *******************************************************************************************

	/**
	 * The state of one caller (pid): server, credentials, user and settings.
	 */
	public static class Session {
		private int serverId = -1;
		private int accountId = -1;
		private String host;
		private int port = -1;
		private String path;
		private String client;
		private String basePath;
		private String user;
		private String password;
		private boolean selfSignedCert;
		private Gguid gguid;
		private String displayName;
		private String description;
		private String serverVersion;
		private Gguid semesterGguid;
		private int rowsPerPage = 50;
		private boolean tasksInCockpit;
		private boolean onlyUnfinishedTasksInCockpit;
		private boolean finishedButOpenTasksInCockpit;
		private boolean jobsInCockpit;
		private boolean opportunitiesInCockpit;
		private boolean phonecallsInCockpit;
		private int connectionTimeout = 60000;
		private CloseableHttpClient httpClient;

		/**
		 * The client of this session, built on first use. Its https connections trust any
		 * certificate when the login asked for selfSignedCert.
		 */
		private synchronized CloseableHttpClient getClient() throws IOException {
			if (httpClient == null) {
				SSLContext sslContext;
				try {
					sslContext = selfSignedCert ? SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE)
							.build() : SSLContext.getDefault();
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", new ClientSocketFactory(null, null))
						.register("https", new ClientSocketFactory(sslContext, selfSignedCert ? NoopHostnameVerifier.INSTANCE
								: new DefaultHostnameVerifier())).build();
				PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
				cm.setMaxTotal(20);
				cm.setDefaultMaxPerRoute(10);
				httpClient = HttpClientBuilder.create().setConnectionManager(cm).build();
			}
			return httpClient;
		}

		private synchronized void closeClient() {
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					logger.w("closing the http client failed", e);
				}
				httpClient = null;
			}
		}

		public int getServerId() {
			return serverId;
		}

		public int getAccountId() {
			return accountId;
		}

		public void setAccountId(int accountId) {
			this.accountId = accountId;
		}

		/**
		 * The host with its protocol, e.g. "https://h".
		 */
		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		/**
		 * The absolute base url of every call, e.g. "http://h:80/genesisrest.svc".
		 */
		public String getBasePath() {
			return basePath;
		}

		public void setBasePath(String basePath) {
			this.basePath = basePath;
		}

		public int getRowsPerPage() {
			return rowsPerPage;
		}

		public void setRowsPerPage(int rowsPerPage) {
			this.rowsPerPage = rowsPerPage;
		}

		public boolean getTasksInCockpit() {
			return tasksInCockpit;
		}

		public void setTasksInCockpit(boolean tasksInCockpit) {
			this.tasksInCockpit = tasksInCockpit;
		}

		public boolean getOnlyUnfinishedTasksInCockpit() {
			return onlyUnfinishedTasksInCockpit;
		}

		public void setOnlyUnfinishedTasksInCockpit(boolean onlyUnfinishedTasksInCockpit) {
			this.onlyUnfinishedTasksInCockpit = onlyUnfinishedTasksInCockpit;
		}

		public boolean getFinishedButOpenTasksInCockpit() {
			return finishedButOpenTasksInCockpit;
		}

		public void setFinishedButOpenTasksInCockpit(boolean finishedButOpenTasksInCockpit) {
			this.finishedButOpenTasksInCockpit = finishedButOpenTasksInCockpit;
		}

		public boolean getJobsInCockpit() {
			return jobsInCockpit;
		}

		public void setJobsInCockpit(boolean jobsInCockpit) {
			this.jobsInCockpit = jobsInCockpit;
		}

		public boolean getOpportunitiesInCockpit() {
			return opportunitiesInCockpit;
		}

		public void setOpportunitiesInCockpit(boolean opportunitiesInCockpit) {
			this.opportunitiesInCockpit = opportunitiesInCockpit;
		}

		public boolean getPhonecallsInCockpit() {
			return phonecallsInCockpit;
		}

		public void setPhonecallsInCockpit(boolean phonecallsInCockpit) {
			this.phonecallsInCockpit = phonecallsInCockpit;
		}

		/**
		 * Connect, read and pool timeout of every call, in milliseconds.
		 */
		public int getConnectionTimeout() {
			return connectionTimeout;
		}

		public void setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
		}

		/**
		 * The logged-in user, null before the login.
		 */
		public Gguid getGGUID() {
			return gguid;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDescription() {
			return description;
		}

		public Gguid getSemesterGguid() {
			return semesterGguid;
		}

		public void setSemesterGguid(Gguid semesterGguid) {
			this.semesterGguid = semesterGguid;
		}

		/**
		 * One row with the column "serverVersion" (null before the login).
		 */
		public Cursor getServerVersion() {
			MatrixCursor c = new MatrixCursor(new String[] { "serverVersion" });
			c.addRow(new Object[] { serverVersion });
			return c;
		}
	}

	/**
	 * Result of updateContactImage: the contact's new ETag, or null.
	 */
	public static class ContactImageResponse {
		public String etag;
	}

	/**
	 * A running contact image download; cancel aborts its request.
	 */
	public static class DownloadImagesTask {
		private final HttpGet request;

		DownloadImagesTask(HttpGet request) {
			this.request = request;
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			request.abort();
			return true;
		}
	}

	/**
	 * Downloads a file into the FileCache folder of its type and reports to the
	 * DownloadEventListener, always with p[0] as key. The type is the FileCache type:
	 * <ul>
	 * <li>1 document: {gguid, file extension, title}</li>
	 * <li>2 report: {viewId, format ("html"), name}</li>
	 * <li>3 report from template: {parentGguid/templateGguid, "", name, parent type}</li>
	 * <li>5 raw e-mail: {gguid, "", file name}; its attachments are later parsed into the same
	 * folder</li>
	 * </ul>
	 * The file lands in the folder p[0] of the type's cache folder. A failed download gives onError
	 * with the exception (e.g. ServerException "not-found", FileNotFoundException for storage
	 * problems).
	 */
	public static class DownloadTask extends AsyncTask<String, Integer, File> {
		private final int mType;
		private final int mPid;
		private DownloadEventListener mListener;
		private String mKey;
		private volatile String mMimeType;
		private volatile File mFile;
		private Exception mException;

		/**
		 * ctx is not needed: FileCache finds its folders through the application.
		 */
		public DownloadTask(Context ctx, int type) {
			mType = type;
			mPid = Binder.getCallingPid();
		}

		public void setDownloadEventListener(DownloadEventListener listener) {
			mListener = listener;
		}

		/**
		 * The MIME type of the downloaded file, e.g. "text/html".
		 */
		public String getMimeType() {
			return mMimeType;
		}

		public File getFile() {
			return mFile;
		}

		@Override
		protected File doInBackground(String... p) {
			mKey = p[0];
			publishProgress(-1);
			try {
				return ServerCalls.getInstance().download(this, p);
			} catch (Exception e) {
				logger.e("download failed: " + mKey, e);
				mException = e;
				return null;
			}
		}

		private void progress(int percent) {
			publishProgress(percent);
		}

		/**
		 * -1 announces the start.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mListener != null) {
				if (values[0] < 0) {
					mListener.onBegin(mKey);
				} else {
					mListener.onUpdate(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(File result) {
			if (mListener != null) {
				if (mException != null) {
					mListener.onError(mException, mKey);
				} else {
					mListener.onFinished(result, mKey);
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (mListener != null) {
				mListener.onCancel();
			}
		}
	}

	/**
	 * Plain and TLS sockets for the client. It replaces HttpClient's own SSL socket factory, whose
	 * older namesakes in the Android runtime would be loaded in its place. A connect timeout is
	 * thrown as ConnectTimeoutException (ErrorLog code "timeout").
	 */
	private static class ClientSocketFactory implements LayeredConnectionSocketFactory {
		private final SSLContext mSslContext;
		private final HostnameVerifier mVerifier;

		/**
		 * sslContext null gives plain sockets.
		 */
		ClientSocketFactory(SSLContext sslContext, HostnameVerifier verifier) {
			mSslContext = sslContext;
			mVerifier = verifier;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				sock.connect(remoteAddress, connectTimeout);
				if (mSslContext == null) {
					return sock;
				}
				// the handshake must not wait forever; the request's socket timeout is set after it
				sock.setSoTimeout(connectTimeout);
				return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
			} catch (SocketTimeoutException e) {
				sock.close();
				throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
			} catch (IOException e) {
				sock.close();
				throw e;
			}
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!mVerifier.verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match the host name " + target);
			}
			return ssl;
		}
	}
}
