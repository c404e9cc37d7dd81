package com.obdavio.android.data.json;

import org.json.JSONException;

/**
 * Thrown when a reply is not the JSON the parsers expect.
 */
public class JsonException extends JSONException {
	public JsonException(String message) {
		super(message);
	}

	static JsonException wrap(JSONException e) {
		return new JsonException(e.getMessage());
	}
}
