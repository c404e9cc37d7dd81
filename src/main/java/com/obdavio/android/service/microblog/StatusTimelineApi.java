/*
 * Reads the authenticated user's timelines, mentions, comments, repost chains and unread counts
 * from the microblog HTTP API, and can reset an unread counter. getInstance stores the OAuth token
 * and secret in static fields that every request method reads. Each method fills a map with that
 * token and the caller's paging or filter values, has OAuthRequestBuilder sign it for the endpoint
 * and HTTP method, and sends it with HttpUtil. All but resetCount are GETs via httpGetPlain;
 * resetCount POSTs. Each returns the raw response string, or null after printing the trace if
 * signing or sending throws.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class StatusTimelineApi {
	private static StatusTimelineApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private StatusTimelineApi() {}
	
	public synchronized static StatusTimelineApi getInstance(String token, String secret){
		if(instance == null){
			instance = new StatusTimelineApi();
		}
		// Replaced on each call, so the credentials last passed apply to all later requests.
		StatusTimelineApi.oauthToken = token;
		StatusTimelineApi.tokenSecret = secret;
		return instance;
	}
	
	public static String getCounts(String ids){
		String countsURL = "http://api.t.sina.com.cn/statuses/counts.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // ids is passed through as one string; any list format is up to the caller.
	    extraParams.put("ids", ids);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(countsURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(countsURL, signedQuery);
		    }
		    catch (Exception e) { 
		        // Failures are printed and leave the result null; callers must check for null
		        // before parsing.
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	/*
	 * The @me timeline
	 * return the mentions (status containing @username) for the authenticating user.
	 **/
	public static String getMentions(String max_id, String count, String page){
		// since_id is fixed to null here, so paging depends on max_id, count and page alone.
		String mentionsURL = "http://api.t.sina.com.cn/statuses/mentions.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("since_id", null);
	    extraParams.put("max_id", max_id);
	    extraParams.put("count", count);
	    extraParams.put("page", page);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(mentionsURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(mentionsURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String getRepostTimeline(String id, String since_id, String max_id, String count, String page){
		String repostURL = "http://api.t.sina.com.cn/statuses/repost_timeline.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // id selects the status whose reposts are listed; since_id and max_id bound the range and
	    // count with page set the slice.
	    extraParams.put("id", id);
	    extraParams.put("since_id", since_id);
	    extraParams.put("max_id", max_id);
	    extraParams.put("count", count);
	    extraParams.put("page", page);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(repostURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(repostURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	/*
	 * The home page timeline
	 * 返回指定用户和其关注用户的最近发表的消息（类似用户登录新浪微博后默认看到的消息）。
	 **/
	public static String getFriendsTimeline(String since_id, String max_id, String count, 
			String page, String base_app, String feature){
		// base_app and feature are passed through as strings without checks; the service
		// interprets them.
		String friendsTimelineURL = "http://api.t.sina.com.cn/statuses/friends_timeline.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("since_id", since_id);
	    extraParams.put("max_id", max_id);
	    extraParams.put("count", count);
	    extraParams.put("page", page);
	    extraParams.put("base_app", base_app);
	    extraParams.put("feature", feature);
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(friendsTimelineURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(friendsTimelineURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	/*
	 * 获取用户发布的微博信息列表
	 * */
	public static String getUserTimeline(String user_id, String since_id, String max_id, String count, 
			String page, String base_app, String feature) {
		
		// user_id picks the author; the remaining arguments match getFriendsTimeline and are
		// passed through in the same way.
		String publicTimelineURL = "http://api.t.sina.com.cn/statuses/user_timeline.json";;
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("user_id", user_id);
	    extraParams.put("since_id", since_id);
	    extraParams.put("max_id", max_id);
	    extraParams.put("count", count);
	    extraParams.put("page", page);
	    extraParams.put("base_app", base_app);
	    extraParams.put("feature", feature);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(publicTimelineURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(publicTimelineURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		
		return callbackString;
	}
	
	/*
	 * 重置某一项未读数
	 * */
	public static String resetCount(String type) {
		// This is the only method in the class that changes server state, so it is signed and sent
		// as a POST.
		String resetURL = "http://api.t.sina.com.cn/statuses/reset_count.json";
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("type", type);

		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      // The method name given to the signer must match the httpPost call below, because an
		      // OAuth signature covers the HTTP method.
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(resetURL, "POST", tokenSecret, extraParams); 
	
		      callbackString = HttpUtil.httpPost(resetURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String getUnread(String with_new_status, String since_id){
		String unreadURL = "http://api.t.sina.com.cn/statuses/unread.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // with_new_status is sent as a string, so the caller supplies the exact value the endpoint
	    // expects.
	    extraParams.put("with_new_status", with_new_status);
	    extraParams.put("since_id", since_id); 

		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(unreadURL, "GET", tokenSecret, extraParams); 

		      callbackString = HttpUtil.httpGetPlain(unreadURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String getCommentsToMe(String max_id, String count, String page){
		String commentsToMeURL = "http://api.t.sina.com.cn/statuses/comments_to_me.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // As in getMentions, since_id is always null and only max_id, count and page come from the
	    // caller.
	    extraParams.put("since_id", null);
	    extraParams.put("max_id", max_id);
	    extraParams.put("count", count);
	    extraParams.put("page", page);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(commentsToMeURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(commentsToMeURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String getComments(String id, String count, String page){
		String commentsURL = "http://api.t.sina.com.cn/statuses/comments.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // id names the status whose comments are fetched; no since_id or max_id is sent, so only
	    // count and page control paging.
	    extraParams.put("id", id); 
	    extraParams.put("count", count);
	    extraParams.put("page", page);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(commentsURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(commentsURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
}
