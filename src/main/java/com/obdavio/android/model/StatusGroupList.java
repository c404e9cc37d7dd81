/*
 * Builds a list of status groups from a JSON array, either treating each element as a single
 * status or reading each element's main and related statuses. Both methods return null only for a
 * null array and skip a group already contained in the list.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;

import java.io.Serializable;
import java.util.Vector;

public final class StatusGroupList implements Serializable {
	public Vector groups = new Vector();
	
	public static StatusGroupList parseGroups(JsonArray jarray) throws JsonException {
		if (jarray == null) {
			return null;
		}
		
		final int jsize = jarray.length();
		StatusGroupList list = new StatusGroupList();
		
		for (int i = 0; i < jsize; i++) {
			final StatusGroup group = StatusGroup.parseGroup(jarray.getJsonObject(i));
			
			if (!(list.groups.contains(group))) {
				list.groups.add(group);
			}
		}
		
		return list;
	}
	
	public static StatusGroupList parseGroupsWithRelated(JsonArray jarray) throws JsonException {
		if (jarray == null) {
			return null;
		}
		
		StatusGroupList list = new StatusGroupList();
		
		// Walking backwards and inserting at the front keeps the array order. For [A,B,C]: C gives
		// [C], B gives [B,C], and A gives [A,B,C].
		for (int i = jarray.length() - 1; i >= 0; i--) {
			final StatusGroup group = StatusGroup.parseGroupWithRelated(jarray.getJsonObject(i));
			
			if (!(list.groups.contains(group))) {
				list.groups.add(0, group);
			}
		}
		
		return list;
	}

	@Override
	public final boolean equals(Object o) {
        return o != null && (o instanceof StatusGroupList) && ((StatusGroupList) o).groups == groups;
    }
	
	@Override
	public final int hashCode() {
		return groups.hashCode();
	}
}
