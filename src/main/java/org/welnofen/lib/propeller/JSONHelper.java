package org.welnofen.lib.propeller;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and Maps, Lists and Bundles.
 * <p>
 * JSON null becomes null, objects become Maps and arrays Lists; numbers keep the type org.json
 * parses them to (Integer, Long or Double).
 *
 */
final class JSONHelper {

	private JSONHelper() {
	}

	/**
	 * Parses a JSON object
	 *
	 * @param jsonString
	 *            The JSON text
	 * @return the JSON object, null if the text is empty or not a JSON object
	 */
	static JSONObject parseJSONObject(String jsonString) {
		// A null or empty text gives null without logging, while malformed text is logged as a
		// warning.
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			return new JSONObject(jsonString);
		}
		catch (JSONException jsonException) {
			PropellerSDKUtil.log(LogLevel.WARN, jsonException, "Problem parsing JSON object");
			return null;
		}
	}

	/**
	 * Here numbers keep their parsed type, so Integers stay Integers.
	 */
	static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
		return readObject(jsonObject, false);
	}

	/**
	 * Converts a JSON array to a List
	 *
	 * @param jsonArray
	 *            The JSON array
	 * @param asBundles
	 *            Whether the JSON objects of the array become Bundles (with nested objects as Bundles
	 *            and whole numbers as Longs) rather than Maps
	 * @return the List
	 */
	@SuppressWarnings("unchecked")
	static List<Object> toList(JSONArray jsonArray, boolean asBundles) throws JSONException {
		List<Object> list = readArray(jsonArray, asBundles);
		// Only the array's own items are swapped for Bundles. readArray has already widened
		// Integers to Long at every depth.
		if (asBundles) {
			for (int index = 0; index < list.size(); index++) {
				Object item = list.get(index);
				if (item instanceof Map) {
					list.set(index, PropellerSDKUtil.toBundle((Map<String, Object>) item));
				}
			}
		}
		return list;
	}

	static JSONObject toJSONObject(Map<String, ?> map) throws JSONException {
		if (map == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			// toJSONValue turns null into JSONObject.NULL. That keeps the key, where putting a
			// plain null would remove it.
			jsonObject.put(entry.getKey(), toJSONValue(entry.getValue()));
		}
		return jsonObject;
	}

	static JSONArray toJSONArray(List<?> list) throws JSONException {
		if (list == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		for (Object item : list) {
			jsonArray.put(toJSONValue(item));
		}
		return jsonArray;
	}

	@SuppressWarnings("unchecked")
	private static Object toJSONValue(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		else if (value instanceof Map) {
			return toJSONObject((Map<String, ?>) value);
		}
		else if (value instanceof List) {
			return toJSONArray((List<?>) value);
		}
		// Other values are put unchanged. JSONObject rejects NaN and infinite doubles with a
		// JSONException.
		return value;
	}

	private static Map<String, Object> readObject(JSONObject jsonObject, boolean longs) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		// The keys go into a HashMap, so their order is not kept.
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, readValue(jsonObject.get(key), longs));
		}
		return map;
	}

	private static List<Object> readArray(JSONArray jsonArray, boolean longs) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int index = 0; index < jsonArray.length(); index++) {
			list.add(readValue(jsonArray.get(index), longs));
		}
		return list;
	}

	private static Object readValue(Object value, boolean longs) throws JSONException {
		// JSONObject.NULL is a single sentinel object, so comparing by identity is enough.
		if (value == JSONObject.NULL) {
			return null;
		}
		else if (value instanceof JSONObject) {
			return readObject((JSONObject) value, longs);
		}
		else if (value instanceof JSONArray) {
			return readArray((JSONArray) value, longs);
		}
		else if (longs && value instanceof Integer) {
			return Long.valueOf((Integer) value);
		}
		return value;
	}
}
