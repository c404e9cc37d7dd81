/*
 * Publishes, reposts, comments on, deletes and uploads statuses with an image through the
 * microblog HTTP API, returning the raw response text. getInstance stores the OAuth token and
 * secret in static fields shared by every method. Each method builds a parameter map headed by
 * that token, has OAuthRequestBuilder sign it as a POST, and sends it through HttpUtil. The image
 * upload needs the signed fields as a map for a multipart body, so it calls buildSignedParamMap
 * instead of buildSignedQuery. Errors are printed, and null is returned.
 */
package com.obdavio.android.service.microblog;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

public final class StatusWriteApi {
	  private static StatusWriteApi instance = null;
	  private static String oauthToken = "";
	  private static String tokenSecret = "";
	  private StatusWriteApi() {}
	  
	  public synchronized static StatusWriteApi getInstance(String token, String secret){
		  if(instance == null){
			  instance = new StatusWriteApi();
		  }
		  // A later call overwrites the credentials for all methods.
		  StatusWriteApi.oauthToken = token;
		  StatusWriteApi.tokenSecret = secret;
		  return instance;
	  }
	  
	  public static String updateStatus(String status){
		  String updateURL = "http://api.t.sina.com.cn/statuses/update.json";
		  Map<String, String> extraParams = new HashMap<String, String> ();
		  extraParams.put("oauth_token", oauthToken);
		  extraParams.put("status", status);
		  // in_reply_to_status_id, lat, long and annotations go in with null values, so only the
		  // status text comes from the caller.
		  extraParams.put("in_reply_to_status_id", null);
		  extraParams.put("lat", null);
		  extraParams.put("long", null);
		  extraParams.put("annotations", null);
		  String signedQuery = null;
		  String callbackString = null;
		  try {
			  signedQuery = OAuthRequestBuilder.buildSignedQuery(updateURL, "POST", tokenSecret, extraParams);
			  callbackString = HttpUtil.httpPost(updateURL, signedQuery);
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
	  return callbackString;	  
	  }
	  
	  public static String repostStatus(String id, String status, String is_comment){
		  String repostURL = "http://api.t.sina.com.cn/statuses/repost.json";
		  Map<String, String> extraParams = new HashMap<String, String> ();
		  extraParams.put("oauth_token", oauthToken);
		  extraParams.put("id", id);
		  extraParams.put("status", status);
		  // is_comment is passed through as a string; the caller supplies the value the endpoint
		  // expects.
		  extraParams.put("is_comment", is_comment);
		  String signedQuery = null;
		  String callbackString = null;
		  try {
			  signedQuery = OAuthRequestBuilder.buildSignedQuery(repostURL, "POST", tokenSecret, extraParams);
			  callbackString = HttpUtil.httpPost(repostURL, signedQuery);
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
	  return callbackString;	  
	  }
	  
	  public static String commentStatus(String id, String comment, String cid, String without_mention, String comment_ori){
		  String commentURL = "http://api.t.sina.com.cn/statuses/comment.json";
		  Map<String, String> extraParams = new HashMap<String, String> ();
		  extraParams.put("oauth_token", oauthToken);
		  extraParams.put("id", id);
		  extraParams.put("comment", comment);
		  // cid, without_mention and comment_ori are passed as given, including null, along with
		  // the target id and comment text.
		  extraParams.put("cid", cid);
		  extraParams.put("without_mention", without_mention);
		  extraParams.put("comment_ori", comment_ori);
		  String signedQuery = null;
		  String callbackString = null;
		  try {
			  signedQuery = OAuthRequestBuilder.buildSignedQuery(commentURL, "POST", tokenSecret, extraParams);
			  callbackString = HttpUtil.httpPost(commentURL, signedQuery);
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
	  return callbackString;	  
	  }
	  
	  
	  public static String deleteStatus(String id){		  
		  String destroyURL = "statuses/destroy/:id.json";
		  // The id goes into the path: id "9" gives statuses/destroy/9.json under the API base. A
		  // null id makes String.replace throw NullPointerException before the try, so it reaches
		  // the caller rather than returning null.
		  destroyURL = destroyURL.replace(":id", id);
		  destroyURL = "http://api.t.sina.com.cn/" + destroyURL;
		  
		  Map<String, String> extraParams = new HashMap<String, String> ();
		  extraParams.put("oauth_token", oauthToken);
		  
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
	  
	  public static String uploadStatusWithImage(String status, String url){
		    String uploadURL = "http://api.t.sina.com.cn/statuses/upload.json";
		    Map<String, String> extraParams = new HashMap<String, String> ();
		    // Only the token and status text are signed; the third argument goes straight to
		    // httpPostMultipart and is not part of the signed map.
		    extraParams.put("oauth_token", oauthToken);
		    extraParams.put("status", status);
		    String callbackString = null;
		    
		    try {
		    	// make OAuth signature
		    	Map<String, String> finalMap = OAuthRequestBuilder.buildSignedParamMap(uploadURL, "POST", tokenSecret, extraParams); 
		    	// post multipart, and get the real response
		    	callbackString = HttpUtil.httpPostMultipart(uploadURL, finalMap, url);
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
	    return callbackString;	  
	    }
}
