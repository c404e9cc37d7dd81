/*
 * Fetches the authenticated user's direct messages, sent or received, from the microblog HTTP API
 * and returns the raw response text. getInstance stores the OAuth token and secret in static
 * fields that both request methods read. Each method puts that token and its own query values into
 * a map, has OAuthRequestBuilder sign it as a GET for the endpoint, and passes the signed query to
 * HttpUtil.httpGetPlain. Call getInstance before either method so the fields hold the caller's
 * credentials.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class DirectMessageApi {
	/**
	 * Created on the first getInstance call only; the request methods are static and never touch
	 * it.
	 */
	private static DirectMessageApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private DirectMessageApi() {}
	
	public synchronized static DirectMessageApi getInstance(String token, String secret){
		if(instance == null){
			instance = new DirectMessageApi();
		}
		// Overwritten on every call, so the credentials from the most recent getInstance apply to
		// all later requests from any caller.
		DirectMessageApi.oauthToken = token;
		DirectMessageApi.tokenSecret = secret;
		return instance;
	}
	
	public static String getSentMessages(String count){
		String sentURL = "http://api.t.sina.com.cn/direct_messages/sent.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // since_id, max_id and page go in with null values here, so only count comes from the
	    // caller.
	    extraParams.put("since_id", null);
	    extraParams.put("max_id", null);
	    extraParams.put("page", null);
	    extraParams.put("count", count);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(sentURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(sentURL, signedQuery);
		    }
		    catch (Exception e) { 
		        // On any exception the trace is printed and callbackString stays null, so a null
		        // return means signing or sending failed.
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
	public static String getMessages(String count, String page){
		String msgURL = "http://api.t.sina.com.cn/direct_messages.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    extraParams.put("since_id", null);
	    extraParams.put("max_id", null);
	    // Unlike getSentMessages, the caller can choose page here.
	    extraParams.put("page", page);
	    extraParams.put("count", count);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(msgURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(msgURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
}
