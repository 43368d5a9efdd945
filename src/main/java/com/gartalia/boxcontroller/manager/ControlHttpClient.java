/*
 * A small HTTP client that sends requests to a fixed-port server at a settable IP address. The
 * constructor and resetIp build a base URL held in host, and each request method appends its own
 * path to it. executeGet parses a JSON envelope and returns only its content, the two POST methods
 * send form-style bodies to one endpoint and return the raw reply text, and executeFileGet hands
 * back the response stream. Every method returns null on a non-200 status or on any exception.
 */
package com.gartalia.boxcontroller.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.gartalia.boxcontroller.util.BoxLog;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ControlHttpClient {
	String TAG = ControlHttpClient.class.getSimpleName();

	/**
	 * Default address used until resetIp replaces it; host must be rebuilt after any change, which
	 * resetIp does.
	 */
	private String ip = "192.168.45.1";
	private final int port = 36663;
	private String host;
	final String PostUri = "postString";
	final String PostArgs = "id=com.gartalia.boxlauncher&action=lauchermsg&userInfo=";
	final String OTAPostArgs = "id=OTA&action=";

	private Gson mGson = new Gson();

	public ControlHttpClient() {
		reinitHost();
	}

	private void reinitHost() {
		host = ("http://" + ip + ":" + port + "/").trim();
	}

	public void resetIp(String ip) {
		this.ip = ip;
		reinitHost();
	}

	/**
	 * Returns the envelope's content only when the HTTP status is 200 and the parsed status field
	 * equals 2000; anything else yields null.
	 */
	public JsonElement executeGet(String funcName) {
		String url = host + funcName;
		HttpGet httpRequest = new HttpGet(url);
		JsonElement result = null;
		try {
			BoxLog.d(TAG, "executeGet start url = " + url);
			// A new client is made per call, so host is the only state shared between requests.
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int httpstatus = httpResponse.getStatusLine().getStatusCode();
			String jsonStr = null;
			if (httpstatus == HttpStatus.SC_OK) {
				jsonStr = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				// Gson returns null for an empty body, so the status read then throws and the
				// catch turns it into a null result.
				ControlResponse response = mGson.fromJson(jsonStr, ControlResponse.class);
				if(response.status == 2000){
					result = response.content;
				}
			}
			BoxLog.i(TAG, "executeGet end url = " + url + " httpstatus = "
					+ httpstatus + " jsonStr = " + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			BoxLog.e(TAG, "executeGet end " + "url = " + url + " e = " + e);
			result = null;
		}
		return result;
	}

	/**
	 * Gson fills status and content by field name; a reply lacking status leaves it 0, which fails
	 * the 2000 check.
	 */
	private class ControlResponse {
		public int status;
		public JsonElement content;

		@Override
		public String toString() {
			return "Response [status=" + status + ", content=" + content + "]";
		}
	}

	/**
	 * The body is PostArgs with postJson appended as is, with no URL encoding; an empty or null
	 * postJson sends a POST with no body.
	 */
	public String executePost(String postJson) {
		String url = host + PostUri;
		HttpPost httpRequest = new HttpPost(url);
		String result = null;
		try {
			BoxLog.d(TAG, "executePost start" + " url = " + url + " postJson = "
					+ postJson);
			if (!TextUtils.isEmpty(postJson)) {
				StringEntity stringEntity = new StringEntity(PostArgs + postJson, HTTP.UTF_8);
				httpRequest.setEntity(stringEntity);
				httpRequest.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int httpstatus = httpResponse.getStatusLine().getStatusCode();
			// A non-200 reply and a failed call both give null, so callers cannot tell them apart.
			if (httpstatus == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
			}
			BoxLog.i(TAG, "executePost end url = " + url + " httpstatus = "
					+ httpstatus + " result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			BoxLog.e(TAG, "executePost end" + "url = " + url + " e = " + e);
			result = null;
		}
		return result;
	}

	/**
	 * 发送ota更新请求
	 */
	public String executeOTAPost(String otaAction) {
		// Same flow as executePost, but the body is OTAPostArgs plus otaAction, built without a
		// charset argument, so StringEntity's default encoding applies.
		String url = host + PostUri;
		HttpPost httpRequest = new HttpPost(url);
		String result = null;
		try {
			BoxLog.d(TAG, "executeOTAPost start" + " url = " + url
					+ " otaAction = " + otaAction);
			if (!TextUtils.isEmpty(otaAction)) {
				StringEntity stringEntity = new StringEntity(OTAPostArgs
						+ otaAction);
				httpRequest.setEntity(stringEntity);
				httpRequest.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int httpstatus = httpResponse.getStatusLine().getStatusCode();
			if (httpstatus == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
			}
			BoxLog.i(TAG, "executeOTAPost end url = " + url + " httpstatus = "
					+ httpstatus + " result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			BoxLog.e(TAG, "executeOTAPost end" + "url = " + url + " e = " + e);
			result = null;
		}
		return result;
	}

	/**
	 * Returns the unread response stream rather than a string, so the caller must read and close
	 * it; null on non-200 or error.
	 */
	public InputStream executeFileGet(String funcName) {
		String url = host + funcName;
		HttpGet httpRequest = new HttpGet(url);
		InputStream result = null;
		try {
			BoxLog.d(TAG, "executeFileGet start url = " + url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int httpstatus = httpResponse.getStatusLine().getStatusCode();
			if (httpstatus == HttpStatus.SC_OK) {
				result = httpResponse.getEntity().getContent();
			}
			BoxLog.i(TAG, "executeFileGet end url = " + url + " httpstatus = "
					+ httpstatus + " result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			BoxLog.e(TAG, "executeFileGet end " + "url = " + url + " e = " + e);
			result = null;
		}
		return result;
	}

}
