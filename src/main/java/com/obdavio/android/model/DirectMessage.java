/*
 * Builds a DirectMessage from a JSON object. Any missing or mistyped required field (id, text,
 * sender and recipient ids and screen names, created_at) makes the result null.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;

/**
 * read defaults to true; sender and recipient start as empty users.
 */
public final class DirectMessage implements Serializable {
	private long id;
	public long senderId;
	public long recipientId;
	public String text;
	public String senderScreenName;
	public String recipientScreenName;
	public String createdAt;
	public User sender = new User();
	public User recipient = new User();
	/**
	 * The parser never sets this field, so a parsed message keeps the value true.
	 */
	public boolean read = true;
	
	public static DirectMessage parseDirectMessage(JsonObject jo) {
		if (jo == null) {
			return null;
		}
		
		DirectMessage message = null;
		
		try {
			message = new DirectMessage();
			message.id = jo.getLong("id");
			message.text = jo.getString("text");
			message.senderId = jo.getLong("sender_id");
			message.recipientId = jo.getLong("recipient_id");
			message.senderScreenName = jo.getString("sender_screen_name");
			message.recipientScreenName = jo.getString("recipient_screen_name");
			message.createdAt = jo.getString("created_at");
			
			// Only a non-null sender object replaces the empty default user. parseUser returns
			// null when that object fails to parse, so sender can still end up null.
			if (!(jo.isNull("sender"))) {
				message.sender = User.parseUser(jo.getJsonObject("sender"));
			}
			
			if (!(jo.isNull("recipient"))) {
				message.recipient = User.parseUser(jo.getJsonObject("recipient"));
			}
		} catch (JsonException e) {
			message = null;
		}
		
		return message;
	}

}
