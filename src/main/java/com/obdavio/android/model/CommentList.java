/*
 * Turns a JSON array into a list of comments in array order, and returns null only for a null
 * array.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;
import java.util.Vector;

public final class CommentList implements Serializable {
	public Vector comments = new Vector();
	
	public static CommentList parseComments(JsonArray jarray) {
		if (jarray == null) {
			return null;
		}
		
		CommentList list = new CommentList();
		
		try {
			for (int i = 0; i < jarray.length(); i++) {
				JsonObject jo = jarray.getJsonObject(i);
				// parseComment returns null for an entry that fails to parse, so the list can hold
				// null entries.
				list.comments.add(Comment.parseComment(jo));
			}
		} catch (JsonException e) {
			// comments parsed before the failure are kept
		}
		
		return list;
	}
}
