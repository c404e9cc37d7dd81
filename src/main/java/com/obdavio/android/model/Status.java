/*
 * Builds a Status from a JSON object, either fully with parseStatus or partly with
 * parseStatusSummary. Both return null for a null object, and return null when a required field
 * throws JsonException. Equality and hashing depend only on id, so two parsed copies of one status
 * count as the same.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;

public final class Status implements Serializable {
    /**
     * Stays -1 until parsed, so all unparsed statuses are equal to one another.
     */
    public long id = -1;
    public String text;
    private String source;
    public String createdAt;
    private String inReplyToStatusId;
    /**
     * Starts non-null, so callers can read the picture URLs even when the JSON had none; each
     * missing URL stays null.
     */
    public ImageUrls pictures = new ImageUrls();
    public User user;
    public Status retweetedStatus;
    private String extraText = "";
    private String extraUrl = "";
    private boolean flag = false;
    public boolean favorited;
    private boolean truncated;
    private String inReplyToUserId;
    private String inReplyToScreenName;
    
    public Status() {}

	public static Status parseStatus(JsonObject jo) {
		Status status = null;
		
		if (jo == null) {
			return null;
		}
		
        try {
            status = new Status();
            status.createdAt = jo.getString("created_at");
            status.id = jo.getLong("id");
            status.text = jo.getString("text");
            status.source = jo.getString("source");
            
            try {
                status.favorited = jo.getBoolean("favorited");
            } catch (JsonException e) {
                String temp = jo.getString("favorited");
                
                if (temp == null || temp.toLowerCase().equals("false")) {
                    status.favorited = false;
                } else if (temp.toLowerCase().equals("true")) {
                    status.favorited = true;
                }
            }
            
            // These fields are required: a missing key here makes the whole status null.
            status.truncated = jo.getBoolean("truncated");
            status.inReplyToStatusId = jo.getString("in_reply_to_status_id");
            status.inReplyToUserId = jo.getString("in_reply_to_user_id");
            status.inReplyToScreenName = jo.getString("in_reply_to_screen_name");
            
            if (!jo.isNull("thumbnail_pic")) {
                status.pictures.thumbnailUrl = jo.getString("thumbnail_pic");
            }
            
            if (!jo.isNull("bmiddle_pic")) {
                status.pictures.middleUrl = jo.getString("bmiddle_pic");
            }
            
            if (!jo.isNull("original_pic")) {
                status.pictures.originalUrl = jo.getString("original_pic");
            }
            
            if (!jo.isNull("user")) {
                status.user = User.parseUser(jo.getJsonObject("user"));
            }
            
            if (!jo.isNull("retweeted_status")) {
                // A retweet is parsed by the same method, so it gets the same rules and can itself
                // be null on failure.
                status.retweetedStatus = parseStatus(jo.getJsonObject("retweeted_status"));
            }
        } catch (JsonException e) {
            e.printStackTrace();
            
            status = null;
        }
        
		return status;
	}
	
	/**
	 * Reads only created_at, id, text, source and an optional user. Pictures, retweet, favorited
	 * and the reply fields keep their defaults.
	 */
	public static Status parseStatusSummary(JsonObject jo) {
		if (jo == null) {
			return null;
		}
		
		Status status = null;
		
        try {
            status = new Status();
            status.createdAt = jo.getString("created_at");
            status.id = jo.getLong("id");
            status.text = jo.getString("text");
            status.source = jo.getString("source");
            
            if (!jo.isNull("user")) {
                status.user = User.parseUser(jo.getJsonObject("user"));
            }
        } catch (JsonException e) {
            e.printStackTrace();
            
            status = null;
        }
        
		return status;
	}
    
    @Override
	public final boolean equals(Object o) {
        return o != null && (o instanceof Status) && ((Status) o).id == id;
    }

    @Override
	public final int hashCode() {
    	// Hashes the decimal text of id, so equal ids give equal hashes. For example, id 42 hashes
    	// as "42".
    	return Long.toString(id).hashCode();
    }
}
