/*
 * Builds a User from a JSON object. It returns null for a null object, or when a required field
 * throws JsonException. Users are equal and hash alike by id alone, which UserList relies on to
 * drop duplicates. selected, position and followState are never set by the parser.
 */
package com.obdavio.android.model;

import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;

import java.io.Serializable;

public final class User implements Serializable {
    public long id;
    public String screenName;
    public String name;
    private String province;
    private String city;
    public String location;
    public String description;
    private String url;
    public ImageUrls profileImages = new ImageUrls();
    private String domain;
    public String gender;
    public long followersCount;
    public long friendsCount;
    public long statusesCount;
    public long favouritesCount;
    private String createdAt;
    private boolean following;
    public boolean verified;
    private boolean allowAllActMsg;
    private boolean geoEnabled;
    
    private StatusGroup tweet;
    
    public boolean selected = false;
    /**
     * -1 means no position has been assigned.
     */
    public int position = -1;
    /**
     * 1 VIP (special follow), 2 followed, 3 ignored; 0 none known.
     */
    public int followState;
    
    public User() {}
    
    public static User parseUser(JsonObject jo) {
		if (jo == null) {
			return null;
		}
		
		User user = null;
		
		try {
			user = new User();
			user.id = jo.getLong("id");
			user.screenName = jo.getString("screen_name");
			user.name = jo.getString("name");
			user.province = jo.getString("province");
			user.city = jo.getString("city");
			user.location = jo.getString("location");
			user.description = jo.getString("description");
			user.url = jo.getString("url");
			// The avatar URL goes into profileImages, which starts non-null; the other picture
			// URLs there stay null.
			user.profileImages.profileUrl = jo.getString("profile_image_url");
			user.domain = jo.getString("domain");
			user.gender = jo.getString("gender");
			user.followersCount = jo.getLong("followers_count");
			user.friendsCount = jo.getLong("friends_count");
			user.statusesCount = jo.getLong("statuses_count");
			user.favouritesCount = jo.getLong("favourites_count");
			user.createdAt = jo.getString("created_at");
			
			// following, allow_all_act_msg and tweet are optional and are read only when not JSON
			// null. geo_enabled and the string and count fields above are required.
			if (!(jo.isNull("following"))) {
				user.following = jo.getBoolean("following");
			}
			
			try {
				user.verified = jo.getBoolean("verified");
			} catch (JsonException e) {
				String temp = jo.getString("verified");
				
				if (temp == null || temp.toLowerCase().equals("false")) {
					user.verified = false;
				} else if (temp.toLowerCase().equals("true")) {
					user.verified = true;
				}
			}
			
			if (!(jo.isNull("allow_all_act_msg"))) {
				user.allowAllActMsg = jo.getBoolean("allow_all_act_msg");
			}
			
			user.geoEnabled = jo.getBoolean("geo_enabled");
			
			if (!(jo.isNull("tweet"))) {
				// parseGroup treats the whole tweet object as the group's main status, with no
				// related statuses.
				user.tweet = StatusGroup.parseGroup(jo.getJsonObject("tweet"));
			}
		} catch (JsonException e) {
			e.printStackTrace();
			
			user = null;
		}
		
		return user;
	}
    
    @Override
	public final boolean equals(Object o) {
        return o != null && (o instanceof User) && ((User) o).id == this.id;
    }
    
    @Override
	public final int hashCode() {
    	// Folds the 64-bit id into 32 bits by XOR of its high and low halves. id 1 gives 1, and id
    	// 2^32 also gives 1.
    	return (int) (id ^ (id >>> 32));
    }
}
