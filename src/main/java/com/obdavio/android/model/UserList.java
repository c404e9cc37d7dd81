/*
 * Parses a JSON array into a list of users in first-seen order, dropping users whose id is already
 * present. It returns null for a null array, or when an array element cannot be fetched; in that
 * case the users parsed so far are discarded.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;
import java.util.Vector;

public final class UserList implements Serializable {
	public Vector users = new Vector();
	
	public static UserList parseUsers(JsonArray jarray) {
		if (jarray == null) {
			return null;
		}
		
		UserList list = new UserList();
		
		try {
			for (int i = 0; i < jarray.length(); i++) {
				final JsonObject jo = jarray.getJsonObject(i);
				final User user = User.parseUser(jo);
				
				// contains uses User.equals, so only the first user with a given id is kept. Since
				// null also matches null, at most one failed entry is kept, as a single null.
				if (!(list.users.contains(user))) {
					list.users.add(user);
				}
			}
		} catch (JsonException e) {
			e.printStackTrace();
			
			return null;
		}
		
		return list;
	}
}
