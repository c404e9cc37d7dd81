/*
 * Adds, removes and lists favourite statuses for the authenticated user through the microblog HTTP
 * API. getInstance stores the OAuth token and secret in static fields that every static method
 * reads. Each method builds a parameter map headed by that token, has OAuthRequestBuilder sign it
 * for the URL and HTTP method, and sends it through HttpUtil: a POST for add and remove, a GET for
 * the list. Each returns the raw response text, or null if signing or sending threw.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class FavoriteApi {
	private static FavoriteApi instance = null;
	private static String oauthToken = "";
	private static String tokenSecret = "";
	private FavoriteApi() {}
	
	public synchronized static FavoriteApi getInstance(String token, String secret){
		if(instance == null){
			instance = new FavoriteApi();
		}
		// Each call replaces the credentials used by every method, whoever set them last.
		FavoriteApi.oauthToken = token;
		FavoriteApi.tokenSecret = secret;
		return instance;
	}
	
	public static String addFavorite(String id){
		String createURL = "http://api.t.sina.com.cn/favorites/create.json";

		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("id", id);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(createURL,
					"POST", tokenSecret, extraParams);
			callbackString = HttpUtil.httpPost(createURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	public static String removeFavorite(String id){
		String destroyURL = "favorites/destroy/:id.json";
		// The id is spliced into the path rather than sent as a parameter: id "42" gives
		// favorites/destroy/42.json under the API base. A null id makes String.replace throw
		// NullPointerException here, outside the try, so it reaches the caller instead of
		// producing a null return.
		destroyURL = destroyURL.replace(":id", id);
		destroyURL = "http://api.t.sina.com.cn/" + destroyURL;

		Map<String, String> extraParams = new HashMap<String, String>();
		// Only the token goes into the map; the id is already part of the URL being signed.
		extraParams.put("oauth_token", oauthToken);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(destroyURL,
					"POST", tokenSecret, extraParams);
			callbackString = HttpUtil.httpPost(destroyURL, signedQuery);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return callbackString;
	}
	
	public static String getFavorites(String page, String count){
		String favoritesURL = "http://api.t.sina.com.cn/favorites.json";
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("oauth_token", oauthToken);
		extraParams.put("page", page);
		extraParams.put("count", count);
		
		String signedQuery = null;
		String callbackString = null;
		try {
			signedQuery = OAuthRequestBuilder.buildSignedQuery(favoritesURL,
					"GET", tokenSecret, extraParams);
			callbackString = HttpUtil.httpGetPlain(favoritesURL, signedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return callbackString;
	}
}
