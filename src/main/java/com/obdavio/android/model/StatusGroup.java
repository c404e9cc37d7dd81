/*
 * Pairs one main status with a list of related statuses. parseGroup treats the whole object as the
 * main status. parseGroupWithRelated reads the "main" object and an optional "relate" array.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;
import java.util.Vector;

public final class StatusGroup implements Serializable {
	public Status main;
	public Vector related = new Vector();
	
	public static StatusGroup parseGroup(JsonObject jo) {
		if (jo == null) {
			return null;
		}
		
		StatusGroup group = new StatusGroup();
		// parseStatus returns null on failure, so main can be null while the group is still
		// returned.
		group.main = Status.parseStatus(jo);
		
		return group;
	}
	
	public static StatusGroup parseGroupWithRelated(JsonObject jo) throws JsonException {
		if (jo == null) {
			return null;
		}
		
		StatusGroup group = new StatusGroup();
		
		// parse the main status
		group.main = Status.parseStatus(jo.getJsonObject("main"));
		
		// parse related status
		if (!(jo.isNull("relate"))) {
			try {
				JsonArray rarray = jo.getJsonArray("relate");
				final int asize = rarray.length();
				
				for (int j = 0; j < asize; j++) {
					JsonObject rjo = rarray.getJsonObject(j);
					group.related.add(Status.parseStatus(rjo));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return group;
	}
	
	@Override
	public final boolean equals(Object o) {
        return o != null && (o instanceof StatusGroup) && ((StatusGroup) o).related == this.related;
    }
	
	@Override
	public final int hashCode() {
		return related.hashCode();
	}
}
