/*
 * Looks up, searches and lists users, and reads and edits the members and statuses of user lists,
 * through the microblog HTTP API. getInstance stores the OAuth token and secret in static fields
 * that every request method reads. Each method builds a map headed by that token, has
 * OAuthRequestBuilder sign it for the URL and HTTP method, and sends it with HttpUtil: GETs for
 * reads, POSTs for adding and removing list members. Some endpoints take ids in the path and
 * others as parameters. Each method returns the raw response text, or null after printing the
 * trace when signing or sending throws.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class UserApi {
	private static UserApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private UserApi() {}
	
	public synchronized static UserApi getInstance(String token, String secret){
		if(instance == null){
			instance = new UserApi();
		}
		// A later call overwrites these fields for every method.
		UserApi.oauthToken = token;
		UserApi.tokenSecret = secret;
		return instance;
	}
	
	public static String showUser(String user_id){
		String showURL = "http://api.t.sina.com.cn/users/show.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("user_id", user_id);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(showURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(showURL, signedQuery);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return callbackString;
	}
	
	public static String getFriends(String user_id, String cursor, String count){
		String friendsURL = "http://api.t.sina.com.cn/statuses/friends.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("user_id", user_id);
		// cursor and count page through the friend list; both are passed as given.
		extraParams.put("cursor", cursor);
		extraParams.put("count", count);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(friendsURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(friendsURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return callbackString;
	}
	
	public static String getListStatuses(String owner_id, String list_id, String since_id, String max_id){
		// The path is built by concatenation: owner "5" and list "7" give 5/lists/7/statuses.json
		// under the API base. A null id becomes the text "null" in the path, because Java string
		// concatenation turns null into that text.
		String statusesURL = "http://api.t.sina.com.cn/" + owner_id + "/lists/" + list_id + "/statuses.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();

		extraParams.put("oauth_token", oauthToken);
		// per_page is always entered as null; since_id and max_id are the only range controls.
		extraParams.put("per_page", null);
		extraParams.put("since_id", since_id);
		extraParams.put("max_id", max_id);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(statusesURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(statusesURL, signedQuery);
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
		
		return callbackString;
	}
	
	public static String getFollowers(String user_id, String cursor, String count){
		String followersURL = "http://api.t.sina.com.cn/statuses/followers.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("user_id", user_id);
		// Same parameters as getFriends, sent to the followers endpoint.
		extraParams.put("cursor", cursor);
		extraParams.put("count", count);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(followersURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(followersURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	public static String searchUsers(String query, String count, String page){
		String searchURL = "http://api.t.sina.com.cn/users/search.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		// The search text goes under key q.
		extraParams.put("q", query);
		extraParams.put("count", count);
		extraParams.put("page", page);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(searchURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(searchURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}

	public static String getListMembers(String cursor, String user_id, String list_id){
		// Unlike getListStatuses, this path has no lists segment: user "5" and list "7" give
		// 5/7/members.json.
		String membersURL = "http://api.t.sina.com.cn/" + user_id + "/" + list_id + "/members.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("cursor", cursor);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(membersURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(membersURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	public static String addListMember(String user_id, String list_id, String members_id){
		String membersURL = "http://api.t.sina.com.cn/" + user_id + "/" + list_id + "/members.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		// The member to add is sent as parameter id, while the list owner and list are part of the
		// path.
		extraParams.put("id", members_id);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(membersURL,
					"POST", tokenSecret, extraParams);
			callbackString = HttpUtil.httpPost(membersURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	public static String removeListMember(String user_id, String list_id, String members_id){
		String membersURL = "http://api.t.sina.com.cn/" + user_id + "/" + list_id + "/members.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("id", members_id);
		// Removal reuses the add URL and POST. It is told apart only by this _method value in the
		// signed parameters, so dropping it would turn the call into an add.
		extraParams.put("_method", "DELETE");
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(membersURL,
					"POST", tokenSecret, extraParams);
			callbackString = HttpUtil.httpPost(membersURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	
	
}
