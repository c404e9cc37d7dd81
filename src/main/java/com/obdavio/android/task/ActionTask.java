package com.obdavio.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.service.microblog.FriendshipApi;
import com.obdavio.android.service.microblog.UserApi;

import java.util.Vector;

/**
 * Moves users between the following, VIP and ignore lists. Actions: 0 to normal following, 1
 * cancel following, 2 to VIP, 3 cancel VIP, 4 to ignore, 5 cancel ignore; the cancels all end the
 * follow. The VIP list is the microblog list vipGroupId; the ignore list is kept in the account.
 * Sends the action's success code (9, 6, 8, 5, 10, 7) or, at the first user that fails, its
 * failure code (15, 12, 14, 11, 16, 13).
 */
public final class ActionTask implements Runnable {
	private static final int[] SUCCESS = { 9, 6, 8, 5, 10, 7 };
	private static final int[] FAILURE = { 15, 12, 14, 11, 16, 13 };

	private ObdavioApplication app;

	private Handler handler;

	private int action;

	private UserList users;

	public ActionTask(Activity activity, Handler handler, int action, UserList users) {
		this.app = (ObdavioApplication) activity.getApplication();
		this.handler = handler;
		this.action = action;
		this.users = users;
	}

	/**
	 * A reply counts as done when it is JSON with no "error".
	 */
	private static boolean done(String reply) {
		try {
			return reply != null && new JsonObject(reply).isNull("error");
		} catch (JsonException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean apply(Account account, User user) {
		String id = String.valueOf(user.id);
		boolean vip = account.vipList.users.contains(user);
		boolean ignored = account.ignoreList.users.contains(user);
		boolean followed = vip || ignored || user.followState == 2;
		// Leaving the VIP list, and joining it, are the list-member calls.
		if (vip && action != 2
				&& !done(UserApi.removeListMember(account.userId, account.vipGroupId, id)))
			return false;
		if (action == 1 || action == 3 || action == 5) {
			if (!done(FriendshipApi.destroyFriendship(id)))
				return false;
			account.removedFriends.users.add(user);
			user.followState = 0;
		} else {
			if (!followed) {
				if (!done(FriendshipApi.createFriendship(id)))
					return false;
				account.addedFriends.users.add(user);
			}
			if (action == 2 && !vip
					&& !done(UserApi.addListMember(account.userId, account.vipGroupId, id)))
				return false;
			user.followState = action == 2 ? 1 : (action == 4 ? 3 : 2);
		}
		if (action != 2)
			account.vipList.users.remove(user);
		else if (!vip)
			account.vipList.users.add(user);
		if (action != 4)
			account.ignoreList.users.remove(user);
		else if (!ignored)
			account.ignoreList.users.add(user);
		return true;
	}

	public void run() {
		Account account = app.account;
		UserApi.getInstance(account.accessToken, account.tokenSecret);
		FriendshipApi.getInstance(account.accessToken, account.tokenSecret);
		Message msg = new Message();
		msg.what = SUCCESS[action];
		for (User user : (Vector<User>) users.users) {
			if (!apply(account, user)) {
				msg.what = FAILURE[action];
				break;
			}
		}
		handler.sendMessage(msg);
	}
}
