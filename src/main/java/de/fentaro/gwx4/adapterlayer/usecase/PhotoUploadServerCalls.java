/*
 * Creates a titled image document on the server. It posts the file, reads the new document's id
 * from the response, fetches that document to read its ETag, and then sends a field update that
 * sets the title under that ETag. createAndUploadImage stores the session base path for the pid in
 * base_path, and every private helper builds its URL from it, so they only work after that
 * assignment. All listed exceptions are printed and end in a null result. linkObjectsOnService
 * links two items independently and reports nothing back.
 */
package de.fentaro.gwx4.adapterlayer.usecase;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.exceptions.NotLoggedInException;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadServerCalls {
	/**
	 * The logger is named after ServerCalls, so these entries appear under that class's name.
	 */
	private static FileLogger.Logger logger = FileLogger
			.getLogger(ServerCalls.class.getSimpleName());

	private ServerCalls serverCalls = ServerCalls.getInstance();
	private String base_path;

	/**
	 * Returns null when the file is missing, the upload status is not successful, or any caught
	 * exception occurs. This includes a failure in getETag or updateTitleOfDocument that happens
	 * after the upload itself has succeeded.
	 */
	public Gguid createAndUploadImage(int pid, String title, String path) {
		try {
			base_path = this.serverCalls.getSession(pid).getBasePath();
			Gguid resultGguid = this.uploadImageAsDocument(pid, path);
			if (resultGguid == null) {
				return null;
			}
			String eTag = this.getETag(pid, resultGguid);
			this.updateTitleOfDocument(pid, resultGguid, title, eTag);
			return resultGguid;
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private Gguid uploadImageAsDocument(int pid, String path)
			throws NotLoggedInException, ClientProtocolException, IOException,
			ServerException, JSONException {
		Gguid gguid = null;
		// The upload URL is the session base path followed by /type/document/file.
		final String url = this.base_path + "/type/document/file";
		File imageFile = new File(path);

		logger.d("IMAGE PATH: " + path);

		// A missing file is only logged, and no request is sent, so the caller gets null.
		if (!imageFile.exists()) {
			logger.e("uploadImageAsDocument: file does not exists: " + path);
		} else {
			final HttpResponse response = this.serverCalls.httpPostImageCall(
					pid, url, imageFile);
			if (!this.serverCalls.responseStatusSuccesfull(response)) {
				logger.e("uploadImageAsDocument:"
						+ response.getStatusLine().getStatusCode() + " , "
						+ url);
			} else {
				gguid = this.serverCalls.toResultGGUID(response);
			}
		}

		return gguid;
	}

	private String getETag(int pid, final Gguid resultGGUID)
			throws IllegalStateException, IOException, JSONException,
			ServerException {
		// Reads the document at base path plus /type/document/ and the id. The ETag is taken from
		// the named entry inside its fields object.
		final String url = this.base_path + "/type/document/"
				+ resultGGUID.idAsText;
		final HttpResponse response = this.serverCalls.httpGetCall(pid, url);
		JSONObject json = this.serverCalls.toJSONObject(response)
				.getJSONObject("fields");
		return json.getString(ProviderEntity.ETAG.name);
	}

	private void updateTitleOfDocument(int pid, final Gguid resultGGUID,
			String title, String eTag) throws IllegalStateException,
			ClientProtocolException, ServerException, IOException,
			JSONException {
		// The body sent is {"fields":{"KEYWORD":title}}, passed together with the ETag just read.
		JSONObject jsonFields = new JSONObject();
		jsonFields.put("KEYWORD", title);
		JSONObject json = new JSONObject();
		json.put("fields", jsonFields);
		this.serverCalls.updateDataObject(pid, "document", resultGGUID.idAsText,
				json, eTag);
	}

	/**
	 * Exceptions are printed and swallowed, so the caller cannot tell whether the link was made.
	 */
	public void linkObjectsOnService(int pid, LinkItem resultItem,
			LinkItem parentItem) {
		try {
			this.serverCalls.linkObjectsOnService(pid, resultItem, parentItem,
					null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ServerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
