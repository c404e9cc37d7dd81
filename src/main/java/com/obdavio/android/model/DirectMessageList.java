/*
 * Turns a JSON array into a list of direct messages in array order, and returns null only for a
 * null array.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DirectMessageList implements Serializable {
	public List messages = new ArrayList();
	
	public static DirectMessageList parseDirectMessages(JsonArray jarray) {
		if (jarray == null) {
			return null;
		}
		
		DirectMessageList list = new DirectMessageList();
		
		try {
			for (int i = 0; i < jarray.length(); i++) {
				JsonObject jo = jarray.getJsonObject(i);
				
				// An entry that fails to parse is added as null.
				list.messages.add(DirectMessage.parseDirectMessage(jo));
			}
		} catch (JsonException e) {
			// messages parsed before the failure are kept
		}
		
		return list;
	}
}
