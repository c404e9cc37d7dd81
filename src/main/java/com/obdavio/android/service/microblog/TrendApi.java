/*
 * Reads the statuses for a named trend and the hourly trend list from the microblog HTTP API as
 * raw response text. getInstance puts the OAuth token and secret into static fields that both
 * methods read. Each method builds a map with that token and one caller value, has
 * OAuthRequestBuilder sign it as a GET, and fetches it with HttpUtil.httpGetPlain. If signing or
 * fetching throws, the trace is printed and null is returned.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class TrendApi {
	private static TrendApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private TrendApi() {}
	
	public synchronized static TrendApi getInstance(String token, String secret){
		if(instance == null){
			instance = new TrendApi();
		}
		// Each call replaces the stored credentials, and both methods use whatever was set last.
		TrendApi.oauthToken = token;
		TrendApi.tokenSecret = secret;
		return instance;
	}
	
	public static String getTrendStatuses(String trendName){
		String statusesURL = "http://api.t.sina.com.cn/trends/statuses.json";

		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		// The trend name goes into the map unchanged; any encoding is left to the signing and HTTP
		// helpers.
		extraParams.put("trend_name", trendName);

		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(statusesURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(statusesURL, signedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackString;
	}
	
	public static String getHourlyTrends(String base_app){
		String trendsURL = "http://api.t.sina.com.cn/trends/hourly.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
	    extraParams.put("oauth_token", oauthToken);
	    // base_app is the only caller-chosen value sent for the hourly list.
	    extraParams.put("base_app", base_app);
		
			
		    String signedQuery = null;
		    String callbackString = null;
		    try {
		      signedQuery = OAuthRequestBuilder.buildSignedQuery(trendsURL, "GET", tokenSecret, extraParams); 
		      callbackString = HttpUtil.httpGetPlain(trendsURL, signedQuery);
		    }
		    catch (Exception e) { 
		        e.printStackTrace();
		    }
		return callbackString;
	}
	
}
