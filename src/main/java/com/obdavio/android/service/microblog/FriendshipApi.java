/*
 * Follows or unfollows a user and shows how two users relate, through the microblog HTTP API,
 * returning the raw response text. getInstance saves the OAuth token and secret in static fields
 * read by all three request methods. Each method builds a map with that token plus the user ids,
 * has OAuthRequestBuilder sign it for the endpoint and method, then sends it with
 * HttpUtil.httpPost for create and destroy or HttpUtil.httpGetPlain for show. Credentials must be
 * set through getInstance before any request is made.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class FriendshipApi {
	private static FriendshipApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private FriendshipApi() {}
	
	public synchronized static FriendshipApi getInstance(String token, String secret){
		if(instance == null){
			instance = new FriendshipApi();
		}
		// Later calls overwrite these fields for every method.
		FriendshipApi.oauthToken = token;
		FriendshipApi.tokenSecret = secret;
		return instance;
	}
	
	public static String createFriendship(String user_id){
		String createURL = "http://api.t.sina.com.cn/friendships/create.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("user_id", user_id);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      // The method name given to the signer must match the HttpUtil call that follows,
		      // because an OAuth signature covers the HTTP method; changing one alone signs a
		      // different request from the one sent.
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(createURL, "POST", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpPost(createURL, signedQuery);
		    }
		    catch (Exception e) { 
		        // Any failure in signing or sending is printed and leaves callbackString null,
		        // which is what the caller receives.
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String destroyFriendship(String user_id){
		String destroyURL = "http://api.t.sina.com.cn/friendships/destroy.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("user_id", user_id);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(destroyURL, "POST", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpPost(destroyURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String showFriendship(String source_id, String target_id){
		String showURL = "http://api.t.sina.com.cn/friendships/show.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // Both ids go into the map as given, so the caller decides which user is the source and
	    // which the target.
	    extraParams.put("source_id", source_id);
	    extraParams.put("target_id", target_id);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(showURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(showURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
}
