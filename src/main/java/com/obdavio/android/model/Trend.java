/*
 * Reads trends from an org.json object. Only the array under the first key of "trends" is used,
 * and each item becomes a Trend with a name and a query.
 */
package com.obdavio.android.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Trend {
	private String query;
	private String name;

	public static ArrayList parseTrends(JSONObject jo) {
		final ArrayList trends = new ArrayList();
		
		try {
			final JSONObject subjo = jo.getJSONObject("trends");
			final Iterator<String> it = subjo.keys();

			// For example, {"trends":{"k":[{"name":"x","query":"y"}]}} yields one Trend. With no
			// keys, the list stays empty.
			if (it.hasNext()) {
				final JSONArray array = subjo.getJSONArray(it.next());

				for (int i = 0; i < array.length(); i++) {
					final JSONObject item = array.getJSONObject(i);
					
					final Trend trend = new Trend();
					
					trend.name = item.getString("name");
					trend.query = item.getString("query");
					
					trends.add(trend);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return trends;
	}
	
	public final String getName() {
		return name;
	}
	
}
