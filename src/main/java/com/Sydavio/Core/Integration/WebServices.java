/*
 * Runs one web-service call: processRequestWrapper retries processRequest, which builds the URL
 * and body, opens the connection, reads the answer and maps it onto a new response object. The
 * request and the answer are converted by reflection. toJson and toJsonValue turn public instance
 * fields into JSON, and fromJson and fromJsonValue do the reverse by field type. The read timeout
 * is one static value shared by every connection configured through SetConnectionTimeoutValues,
 * and it only grows.
 */
package com.Sydavio.Core.Integration;

import android.content.Context;
import android.preference.PreferenceManager;

import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.Installation;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Sends one web-service request over HTTPS and returns the answer as an object of the response class.
 * <ul>
 * <li>Sydavio ID requests (RequestInfo.nameValuePairs set) go to https://&lt;host&gt;/&lt;requestType&gt;,
 * as a GET query or a POST form; the ID token goes in the Authorization header.</li>
 * <li>Company server requests POST the request object's public fields as JSON to
 * &lt;authUrl&gt;/&lt;requestType&gt;, or https://&lt;serverName&gt;/RemoteWeb/&lt;requestType&gt; without an authUrl.</li>
 * </ul>
 * The answer's JSON keys fill the response's public fields of the same names.
 */
public class WebServices<T extends WebServicesUtil.Response>
{
	private static final String TAG = "WebServices";

	public static final boolean ProductionMode = true;

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT_MAX = 300000;
	private static int _readTimeout = 60000;

	public static String getNixServer(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.prefNixServer), "");
	}

	public static void SetConnectionTimeoutValues(URLConnection conn)
	{
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(_readTimeout);
	}

	/**
	 * Each call adds 30 seconds, capped at five minutes. From the starting 60000 ms, eight calls
	 * reach 300000, and later calls leave it there. Only connections configured afterwards see the
	 * new value.
	 */
	public static synchronized void IncrementNetworkConnectionReadTimeoutValue()
	{
		_readTimeout = Math.min(_readTimeout + 30000, READ_TIMEOUT_MAX);
	}

	/**
	 * @return the answer, or null when the server could not be reached (ri.result says why).
	 */
	public T processRequestWrapper(WebServicesUtil.RequestInfo<T> ri) throws Exception
	{
		// singleTry limits the call to one attempt; otherwise up to RetryDownloadMax attempts run,
		// with no pause between them.
		int attempts = ri.singleTry ? 1 : WebServicesUtil.RetryDownloadMax;
		for (int attempt = 1; ; attempt++)
		{
			try
			{
				T response = processRequest(ri);
				if (ri.timingLogger != null)
					ri.timingLogger.addSplit(ri.requestType);
				return response;
			}
			catch (IOException e)
			{
				// Only an IOException leads to another try; any other exception, such as a JSON or
				// reflection failure, leaves the loop at once. Each failure overwrites ri.result,
				// so it describes the last error.
				Log.w(TAG, ri.operation + ": attempt " + attempt + " of " + attempts + " failed: " + e);
				ri.result.ErrorMessage = e.toString();
				ri.result.Message = "Server '" + ri.serverName + "' could not be reached: " + e.getLocalizedMessage();
				if (attempt >= attempts)
					return null;
				// Thread.interrupted clears the flag as it checks it, so the interruption is
				// reported through the thrown InterruptedException instead.
				if (Thread.interrupted())
					throw new InterruptedException(ri.operation + " interrupted");
			}
		}
	}

	private T processRequest(WebServicesUtil.RequestInfo<T> ri) throws Exception
	{
		String body = null;
		String url;
		// With GET the pairs go in the query string and body stays null. Otherwise they become the
		// body, which is an empty string when there are no pairs.
		if (ri.isFormData())
		{
			String base = isAbsolute(ri.authUrl) ? ri.authUrl : "https://" + ri.serverName + "/";
			url = (base.endsWith("/") ? base : base + "/") + ri.requestType;
			String pairs = encodePairs(ri.nameValuePairs);
			if ("GET".equals(ri.requestMethod))
				url += pairs.isEmpty() ? "" : "?" + pairs;
			else
				body = pairs;
		}
		else
		{
			String base = isAbsolute(ri.authUrl) ? ri.authUrl : "https://" + ri.serverName + "/RemoteWeb";
			url = (base.endsWith("/") ? base : base + "/") + ri.requestType;
			body = toJson(ri.request).toString();
		}
		ri.requestData = body;

		Log.i(TAG, ri.requestMethod + " " + url + " (" + ri.operation + ")");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			SetConnectionTimeoutValues(conn);
			// A null body forces GET whatever requestMethod says; JSON requests always have a
			// body.
			conn.setRequestMethod(body == null ? "GET" : ri.requestMethod);
			conn.setRequestProperty("User-Agent", Installation.getApplicationUserAgentString(
					ri.callerHttpRequestUserAgentAppName, ri.dbAdapter, null, ri.projectToDownload));
			conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			conn.setRequestProperty("Accept", "application/json");
			if (ri.nidUserToken != null)
				conn.setRequestProperty("Authorization", ri.nidUserToken);
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", ri.isFormData()
						? "application/x-www-form-urlencoded; charset=UTF-8" : "application/json; charset=utf-8");
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}

			int httpStatus = conn.getResponseCode();
			// From status 400 up, the error stream is read so the server's error answer is still
			// parsed. A missing stream counts as an empty answer.
			InputStream in = httpStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : readAll(in);

			T response = ri.responseClass.getDeclaredConstructor().newInstance();
			// parse yields null for a blank answer, the raw text when it is not valid JSON, and
			// otherwise the parsed value. Only a JSONObject fills the response fields.
			Object json = parse(text);
			if (json instanceof JSONObject)
				fromJson((JSONObject) json, response);
			else if (json != null)
				Log.w(TAG, ri.operation + ": the answer is not a JSON object: HTTP " + httpStatus);

			// The ID service answers with HTTP codes; only the company server sends a Status.
			if (!(json instanceof JSONObject) || !((JSONObject) json).has("Status"))
				response.Status = httpStatus;
			// A StatusDescription sent in the JSON is kept; otherwise the HTTP reason phrase is
			// used, or an empty string.
			if (response.StatusDescription == null)
			{
				String reason = conn.getResponseMessage();
				response.StatusDescription = reason == null ? "" : reason;
			}
			Log.i(TAG, ri.operation + ": HTTP " + httpStatus + ", Status=" + response.Status);
			return response;
		}
		finally
		{
			conn.disconnect();
		}
	}

	private static Object parse(String text)
	{
		try
		{
			return text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();
		}
		catch (JSONException e)
		{
			return text;
		}
	}

	private static boolean isAbsolute(String url)
	{
		return url != null && (url.startsWith("https://") || url.startsWith("http://"));
	}

	private static String encodePairs(List<NameValuePair> pairs) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : pairs)
		{
			if (sb.length() > 0)
				sb.append('&');
			// Names and values are form-encoded as UTF-8, so a space becomes +. A null value is
			// sent as an empty one, as in name=.
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// The bytes are decoded as UTF-8 only after all are collected, so a character split
			// across two reads stays whole.
			while ((n = input.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}

	/** The public instance fields of a message object, as JSON. */
	static JSONObject toJson(Object message) throws Exception
	{
		JSONObject json = new JSONObject();
		for (Field field : message.getClass().getFields())
		{
			// Static fields are skipped, and null values are left out, so the key is absent
			// instead of JSON null.
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			Object value = toJsonValue(field.get(message));
			if (value != null)
				json.put(field.getName(), value);
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws Exception
	{
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		// Arrays become JSON arrays element by element; any other object becomes a nested JSON
		// object built from its own public fields.
		if (value.getClass().isArray())
		{
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++)
				array.put(toJsonValue(Array.get(value, i)));
			return array;
		}
		return toJson(value);
	}

	/** Fills the public instance fields of target from the JSON keys of the same names. */
	static void fromJson(JSONObject json, Object target) throws Exception
	{
		for (Field field : target.getClass().getFields())
		{
			int modifiers = field.getModifiers();
			// Final and static fields are never set, and a field with no matching key keeps the
			// value the target's constructor gave it.
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !json.has(field.getName()))
				continue;
			field.set(target, fromJsonValue(json.get(field.getName()), field.getType()));
		}
	}

	private static Object fromJsonValue(Object value, Class<?> type) throws Exception
	{
		if (value == JSONObject.NULL)
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		if (type == String.class)
			return value.toString();
		// Numbers are narrowed through Number methods, so 2.9 in an int field becomes 2.
		if (type == int.class || type == Integer.class)
			return ((Number) value).intValue();
		if (type == long.class || type == Long.class)
			return ((Number) value).longValue();
		if (type == double.class || type == Double.class)
			return ((Number) value).doubleValue();
		if (type == boolean.class || type == Boolean.class)
			return value;
		if (type.isArray())
		{
			JSONArray array = (JSONArray) value;
			Object result = Array.newInstance(type.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++)
				Array.set(result, i, fromJsonValue(array.get(i), type.getComponentType()));
			return result;
		}
		// Any other type needs a no-argument constructor and must match a JSON object, which is
		// filled recursively.
		Object nested = type.getDeclaredConstructor().newInstance();
		fromJson((JSONObject) value, nested);
		return nested;
	}
}
