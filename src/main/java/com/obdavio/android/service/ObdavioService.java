/*
 * Wraps the app server's HTTP API as static calls. Each call puts its arguments into a fresh map,
 * turns the map into a query with OAuthRequestBuilder and sends it to HOST plus a path, using GET
 * for reads and POST for changes. Any exception is printed and the call then yields null, so
 * callers must check for null before parsing. getInstance only records the account token in static
 * state, which doAction and getSubscriptions read; the other calls take their token as an
 * argument.
 */
package com.obdavio.android.service;

import java.util.HashMap;
import java.util.Map;

import com.obdavio.android.http.HttpUtil;
import com.obdavio.android.http.OAuthRequestBuilder;

/**
 * 应用自己服务器的接口：登录、系统帐号、版本检查、顶/踩、推荐、订阅、晨报和关键字。
 * Each call returns the reply body (JSON), or null when the request fails.
 */
public final class ObdavioService {
	/** 应用服务器地址 */
	public static final String HOST = "http://api.corp-site.example/";
	/**
	 * Created lazily under the class lock; the class has no instance fields, so the object itself
	 * carries no state.
	 */
	private static ObdavioService instance = null;
	/**
	 * Shared by all callers: each getInstance call overwrites it, so whichever account called
	 * getInstance last is the one that doAction and getSubscriptions send.
	 */
	private static String oauthToken = "";
	private ObdavioService() {}

	/*
	 * 保存帐号的 token，之后的关键字和顶/踩请求带上它；应用服务器不做签名，secret 不用
	 **/
	public synchronized static ObdavioService getInstance(String token, String secret){
		if(instance == null){
			instance = new ObdavioService();
		}
		ObdavioService.oauthToken = token;
		return instance;
	}

	/**
	 * Sends the params as a query on a GET to HOST plus path and returns the body. A failure of
	 * any kind ends in a printed stack trace and null.
	 */
	private static String get(String path, Map<String, String> params){
		String callbackString = null;
		try {
			callbackString = HttpUtil.httpGetPlain(HOST + path, OAuthRequestBuilder.buildQuery(params));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return callbackString;
	}

	/**
	 * Same as get, but the query is passed to HttpUtil.httpPost, and failure again gives null.
	 */
	private static String post(String path, Map<String, String> params){
		String callbackString = null;
		try {
			callbackString = HttpUtil.httpPost(HOST + path, OAuthRequestBuilder.buildQuery(params));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return callbackString;
	}

	/*
	 * 登录，新用户名第一次登录即注册
	 * 返回 {"status":200,"result":{"uid","token","secret"}}
	 **/
	public static String login(String username, String password){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("username", username);
		extraParams.put("password", password);
		return post("account/login.json", extraParams);
	}

	/*
	 * 申请未登录时使用的系统帐号
	 **/
	public static String requestSystemAccount(){
		// Sends an empty parameter map, so no fields are added to the query.
		return post("account/system.json", new HashMap<String, String>());
	}

	/*
	 * 版本检查，返回 {"status":200,"result":{"upgrade":0|1|2,"url"}}，1 强制升级，2 建议升级
	 **/
	public static String checkVersion(String version){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("version", version);
		return get("version/check.json", extraParams);
	}

	/*
	 * 顶/踩数，body 为 {"ids":[id,...]}
	 **/
	public static String getLikeCounts(String body){
		Map<String, String> extraParams = new HashMap<String, String>();
		// The whole JSON body travels as the single data parameter rather than as separate fields.
		extraParams.put("data", body);
		return post("action/counts.json", extraParams);
	}

	/*
	 * 对微博的操作，type "1" 顶，"2" 踩
	 **/
	public static String doAction(String userName, String type, String id, String authorId){
		Map<String, String> extraParams = new HashMap<String, String>();
		// Reads the static token, so getInstance must first be called for the current account;
		// otherwise the token of an earlier account, or the initial value, is sent.
		extraParams.put("token", oauthToken);
		extraParams.put("user_name", userName);
		extraParams.put("type", type);
		extraParams.put("id", id);
		extraParams.put("author_id", authorId);
		return post("action/do.json", extraParams);
	}

	/*
	 * 推荐列表。ts 为上次返回的时间戳，direction "new" 取更新的，"old" 取 ts 时的第 page 页
	 **/
	public static String getRecommendList(String userId, String userName, String token, String ts,
			String direction, String format, String relate, String page, String count){
		// Delegates with type set to null, so both methods call recommend/list.json and differ
		// only in that parameter. The extra type argument shifts the positions of the later
		// arguments in getFollowRecommendList.
		return getFollowRecommendList(userId, userName, token, ts, null, direction, format, relate, page, count);
	}

	public static String getFollowRecommendList(String userId, String userName, String token, String ts,
			String type, String direction, String format, String relate, String page, String count){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("user_id", userId);
		extraParams.put("user_name", userName);
		extraParams.put("token", token);
		extraParams.put("ts", ts);
		extraParams.put("type", type);
		extraParams.put("direction", direction);
		extraParams.put("format", format);
		extraParams.put("relate", relate);
		extraParams.put("page", page);
		extraParams.put("count", count);
		return get("recommend/list.json", extraParams);
	}

	/*
	 * 订阅关键字的微博，分页同推荐列表
	 **/
	public static String getSubscribeTimeline(String keyword, String userName, String token, String ts,
			String direction, String page, String count, String format, String relate){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("keyword", keyword);
		extraParams.put("user_name", userName);
		extraParams.put("token", token);
		extraParams.put("ts", ts);
		extraParams.put("direction", direction);
		extraParams.put("page", page);
		extraParams.put("count", count);
		extraParams.put("format", format);
		extraParams.put("relate", relate);
		return get("subscribe/timeline.json", extraParams);
	}

	/*
	 * 晨报频道的一页。sinceId 取更新的，maxId 取更早的
	 **/
	public static String fetchChenbaoPage(String catalog, String sinceId, String maxId, String format,
			String relate, String count, String callback){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("catalog", catalog);
		extraParams.put("since_id", sinceId);
		extraParams.put("max_id", maxId);
		extraParams.put("format", format);
		extraParams.put("relate", relate);
		extraParams.put("count", count);
		extraParams.put("callback", callback);
		return get("chenbao/list.json", extraParams);
	}

	/*
	 * 关键字列表，type "sub" 订阅，"shield" 屏蔽
	 **/
	public static String getSubscriptions(String userName, String type){
		Map<String, String> extraParams = new HashMap<String, String>();
		// Like doAction, this uses the token stored by the last getInstance call instead of an
		// argument.
		extraParams.put("token", oauthToken);
		extraParams.put("user_name", userName);
		extraParams.put("type", type);
		return get("keyword/list.json", extraParams);
	}

	/*
	 * 添加/删除关键字，成功时返回 {"status":200,"result":[该类型的全部关键字]}
	 **/
	public static String addKeyword(String userId, String userName, String token, String type, String keyword){
		// Add and delete share postKeyword and differ only in the path, so a parameter change is
		// made once there.
		return postKeyword("keyword/add.json", userId, userName, token, type, keyword);
	}

	public static String deleteKeyword(String userId, String userName, String token, String type, String keyword){
		return postKeyword("keyword/delete.json", userId, userName, token, type, keyword);
	}

	private static String postKeyword(String path, String userId, String userName, String token, String type,
			String keyword){
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("user_id", userId);
		extraParams.put("user_name", userName);
		extraParams.put("token", token);
		extraParams.put("type", type);
		extraParams.put("keyword", keyword);
		return post(path, extraParams);
	}
}
