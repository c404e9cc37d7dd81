/*
 * Wraps org.json's JSONObject the same way JsonArray wraps arrays: each get call rethrows a
 * JSONException as JsonException with the same message. Nested objects and arrays come back
 * already wrapped, so callers only ever catch JsonException.
 */
package com.obdavio.android.data.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of a server reply (org.json underneath).
 */
public class JsonObject {
	private final JSONObject object;

	public JsonObject(String json) throws JsonException {
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	/**
	 * Wraps an object that is already parsed, as getJsonObject and JsonArray.getJsonObject do,
	 * with no second parse.
	 */
	JsonObject(JSONObject object) {
		this.object = object;
	}

	public String getString(String name) throws JsonException {
		try {
			return object.getString(name);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	/**
	 * Never throws: a missing key gives org.json's default string instead.
	 */
	public String optString(String name) {
		return object.optString(name);
	}

	public int getInt(String name) throws JsonException {
		try {
			return object.getInt(name);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	public long getLong(String name) throws JsonException {
		try {
			return object.getLong(name);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	public boolean getBoolean(String name) throws JsonException {
		try {
			return object.getBoolean(name);
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	/**
	 * True both for a missing key and for a JSON null value, so check it before a get call that
	 * would otherwise throw.
	 */
	public boolean isNull(String name) {
		return object.isNull(name);
	}

	public JsonObject getJsonObject(String name) throws JsonException {
		try {
			return new JsonObject(object.getJSONObject(name));
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	public JsonArray getJsonArray(String name) throws JsonException {
		try {
			return new JsonArray(object.getJSONArray(name));
		} catch (JSONException e) {
			throw JsonException.wrap(e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
