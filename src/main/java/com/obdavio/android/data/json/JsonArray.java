/*
 * Wraps org.json's JSONArray so that every failing read throws JsonException, with only the
 * original message kept, instead of JSONException. The get methods throw on a missing or wrongly
 * typed index, while optJsonObject returns null instead.
 */
package com.obdavio.android.data.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array of a server reply (org.json underneath). toString gives JSON
 * text, which the caches store and parse again.
 */
public class JsonArray {
	private final JSONArray array;

	public JsonArray(String json) throws JsonException {
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	/**
	 * Wraps an array that is already parsed, as JsonObject.getJsonArray does, so the JSON is not
	 * parsed again.
	 */
	JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonObject getJsonObject(int index) throws JsonException {
		try {
			return new JsonObject(array.getJSONObject(index));
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	/**
	 * Gives null both for an index out of range and for an element that is not an object.
	 */
	public JsonObject optJsonObject(int index) {
		JSONObject object = array.optJSONObject(index);
		return object == null ? null : new JsonObject(object);
	}

	public String getString(int index) throws JsonException {
		try {
			return array.getString(index);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	public int getInt(int index) throws JsonException {
		try {
			return array.getInt(index);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
