/*
 * Builds a Comment from a JSON object. It returns null for a null object, or when id, created_at,
 * text or a nested object lookup throws JsonException. The source, status, user and reply fields
 * are read only when they are not JSON null.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;

public final class Comment implements Serializable {
	public long id;
	private String source;
	public String text;
	public String createdAt;
	
	public Status status;
	public User user;
	private Comment replyComment;
	
	public static Comment parseComment(JsonObject jo) {
		if (jo == null) {
			return null;
		}
		
		Comment comment = null;
		
		try {
			comment = new Comment();
			comment.id = jo.getLong("id");
			comment.createdAt = jo.getString("created_at");
			comment.text = jo.getString("text");
			
			if (!(jo.isNull("source"))) {
				comment.source = jo.getString("source");
			}
			
			if (!(jo.isNull("status"))) {
				comment.status = Status.parseStatus(jo.getJsonObject("status"));
			}
			
			if (!(jo.isNull("user"))) {
				comment.user = User.parseUser(jo.getJsonObject("user"));
			}
			
			if (!(jo.isNull("reply_comment"))) {
				// The reply is parsed by this same method, so a chain of nested reply_comment
				// objects is followed to its end.
				comment.replyComment = parseComment(jo.getJsonObject("reply_comment"));
			}
		} catch (JsonException e) {
			e.printStackTrace();
			
			comment = null;
		}
		
		return comment;
	}
}
