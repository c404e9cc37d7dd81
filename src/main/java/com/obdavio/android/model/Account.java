/*
 * Holds one user's session as public mutable fields with no logic. Strings start null, numbers 0
 * and flags false, while each list field starts as an empty object so readers can iterate without
 * null checks. Because it is Serializable, default serialization writes every field along with it,
 * including the lists kept in memory.
 */
package com.obdavio.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's session: credentials, profile, the paging cursors of
 * each timeline and the lists kept in memory. Stored in uri_obdavio_user.
 */
public final class Account implements Serializable {
	public String userId;
	public String userName;
	public String screenName;
	public String accessToken;
	public String tokenSecret;
	/**
	 * VipListerenService polls only while this is true.
	 */
	public boolean loggedIn;
	public String head;

	public String weiboSinceId;
	public String weiboMaxId;

	public String recTimestamp;
	public String recNewTimestamp;
	public int recPage;
	public String recIdolTimestamp;
	public String recIdolNewTimestamp;
	public int recIdolPage;

	public String vipGroupId;
	/**
	 * VipListerenService sets these from the oldest status it receives, but only while vipSinceId
	 * is still null, so later polls keep the first value.
	 */
	public String vipSinceId;
	public String vipSinceTime;
	/**
	 * VipListerenService sets these to the id and createdAt of the newest VIP status it receives,
	 * and the id is sent as the cursor of the next poll.
	 */
	public String vipMaxId;
	public String vipMaxTime;

	public List<Long> dislikeIds = new ArrayList<Long>();
	public DirectMessageList directMessages = new DirectMessageList();
	public ConversationList conversations = new ConversationList();
	/**
	 * VipListerenService.loadVipList fills this when it is empty; the same object is kept and its
	 * users are replaced in place.
	 */
	public UserList vipList = new UserList();
	public UserList ignoreList = new UserList();
	public UserList addedFriends = new UserList();
	public UserList removedFriends = new UserList();
	public SubscriptionList subscriptions = new SubscriptionList();
	public ChannelList chenbao = new ChannelList();
	public boolean needSyncLocal;

	public String followersCount;
	public String friendsCount;
	public String statusesCount;
	public String favouritesCount;
	public String gender;
	public String location;
	public String description;

	public String refreshToken;
	public long expiresIn;
	public String email;
	public String phone;
	public String platform;
	public String serverUrl;
	public String createdAt;
	public String lastLoginTime;
	public String userType;
	public boolean autoLogin;
}
