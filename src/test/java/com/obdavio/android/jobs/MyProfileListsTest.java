/*
 * Robolectric tests for the signed-in user's profile screen and the lists it leads to: mentions,
 * comments received, favourites, private messages and deleting an own tweet. Set-ups post data as
 * seeded users through as(), which configures the static API classes. They then reach the profile
 * through main() and mine(), which sign 林小雨 in through the real screens. open, rows, row and
 * pullUp are shared helpers. open checks which activity a click started and builds it. rows strips
 * the pull-to-refresh wrapper from a list's adapter. row lays the list out so that row views
 * exist. pullUp drags the list's end upward. Results between screens are passed by hand with
 * receiveResult.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.Comment;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.User;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.microblog.FavoriteApi;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.ui.AccountActivity;
import com.obdavio.android.ui.DirectMessageActivity;
import com.obdavio.android.ui.GridFriendsActivity;
import com.obdavio.android.ui.ListDirectMessageActivity;
import com.obdavio.android.ui.ListFavoriteActivity;
import com.obdavio.android.ui.ListMentionsActivity;
import com.obdavio.android.ui.ListMyCommentActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.ShieldActivity;
import com.obdavio.android.ui.UserInfoMineActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WeiboTweetActivity;
import com.obdavio.android.ui.WriteWeiboActivity;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.PullToRefreshListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J05 my profile, J20 mentions, J21 comments to me, J22 favourites, J23 private messages, J28 delete own tweet. */
public class MyProfileListsTest extends AppTestBase {

	/** Signs a seeded user in at the app's own server, outside the screens, for the API calls a set-up makes. */
	static String as(String name) throws Exception {
		// The login response's result object holds the token, the secret and the uid.
		JsonObject r = new JsonObject(ObdavioService.login(name, "123456")).getJsonObject("result");
		// The same credentials go into all three API singletons, so the static write, favourite
		// and timeline calls that follow act as this user until as() is called again.
		StatusWriteApi.getInstance(r.getString("token"), r.getString("secret"));
		FavoriteApi.getInstance(r.getString("token"), r.getString("secret"));
		StatusTimelineApi.getInstance(r.getString("token"), r.getString("secret"));
		return r.getString("uid");
	}

	/** Clicks the view, checks the screen it starts and starts that screen with the same intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, View starter, Class<T> expected) {
		starter.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** A first start (the anonymous account), then 林小雨 signs in; the logged-in main screen. */
	MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A non-empty sys_name preference marks the anonymous account as set up, so the login is
		// not started before that.
		waitFor("anonymous account", () -> !SetupPrefs.getInstance(main).getString("sys_name", "").isEmpty());
		login("林小雨", "123456");
		// The write button appears only on the logged-in toolbar, so its visibility confirms the
		// sign-in reached the screen.
		waitFor("logged-in main screen", () -> main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility() == View.VISIBLE);
		return main;
	}

	/** My profile as the main screen's toolbar opens it, with the unread private-message count it has counted. */
	UserInfoMineActivity mine(int unreadPrivate) {
		MainActivity main = main();
		main.findViewById(R.id.relativelayout_main_toolbar_left).performClick();
		// The unread count is put on the toolbar's intent before the profile screen is built from
		// it.
		Intent intent = shadowOf(main).getNextStartedActivity().putExtra("intent_unread_private", unreadPrivate);
		return Robolectric.buildActivity(UserInfoMineActivity.class, intent).setup().get();
	}

	/** The list's own adapter, without the pull-to-refresh header and footer. */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static View row(ListView list, int position) {
		// A fixed layout of 480 by 4000 creates the row views. Without a layout pass getChildAt
		// finds nothing.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// Child index is adapter position plus header count minus first visible position. For
		// example, position 0 with one header and nothing scrolled gives child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Shows the list's end and draws a finger up from it, as a person pulls up for older rows. */
	static void pullUp(ListView list) {
		// Selecting the last row and laying the list out 800 px tall puts the list's end on screen
		// before the stroke.
		list.setSelection(list.getCount() - 1);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// The finger moves from y 700 to 300, 400 px upward, in 100 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	@Test
	public void myProfile() {
		MainActivity main = main();
		main.findViewById(R.id.relativelayout_main_toolbar_left).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfoMineActivity.class.getName(), started.getComponent().getClassName());
		// as the toolbar builds it while the main screen's own fetch of the profile has not come back
		started.putExtra("intent_fetch_account", true).putExtra("intent_unread_metions", 2);
		UserInfoMineActivity mine = Robolectric.buildActivity(UserInfoMineActivity.class, started).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listview_user_info_mine);
		// Result code 43 is set once the profile screen's own fetch returns, so the wait covers
		// both the tweets and the profile.
		waitFor("own tweets and profile", () -> rows(list).getCount() > 0 && shadowOf(mine).getResultCode() == 43);
		assertEquals("林小雨", ((TextView) mine.findViewById(R.id.textview_user_info_mine_title)).getText().toString());
		assertEquals("3", ((TextView) mine.findViewById(R.id.textview_user_info_mine_listen_count)).getText().toString());
		assertEquals("3", ((TextView) mine.findViewById(R.id.textview_user_info_mine_fans_count)).getText().toString());
		assertEquals("2", ((TextView) mine.findViewById(R.id.textview_user_info_mine_favorite_count)).getText().toString());
		assertEquals("共" + rows(list).getCount() + "条微博", ((TextView) mine.findViewById(R.id.textview_user_info_mine_total)).getText().toString());
		assertEquals("@我 (2)", ((TextView) mine.findViewById(R.id.textview_user_info_mine_at)).getText().toString());

		// result 43 carries the fetched user: the main screen takes its name
		((TextView) main.findViewById(R.id.textview_main_toolbar_left)).setText("");
		shadowOf(main).receiveResult(started, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		assertEquals("林小雨", ((TextView) main.findViewById(R.id.textview_main_toolbar_left)).getText().toString());

		// the entries
		int[] ids = { R.id.textview_user_info_mine_at, R.id.textview_user_info_mine_comment, R.id.textview_user_info_mine_private,
				R.id.linearlayout_user_info_mine_favorite, R.id.textview_user_info_mine_shield,
				R.id.linearlayout_user_info_mine_listen, R.id.linearlayout_user_info_mine_fans };
		// Following and followers both open GridFriendsActivity. They are told apart by
		// intent_friend_type 0 and 1.
		Class<?>[] screens = { ListMentionsActivity.class, ListMyCommentActivity.class, ListDirectMessageActivity.class,
				ListFavoriteActivity.class, ShieldActivity.class, GridFriendsActivity.class, GridFriendsActivity.class };
		Intent[] opened = new Intent[ids.length];
		for (int i = 0; i < ids.length; i++) {
			mine.findViewById(ids[i]).performClick();
			opened[i] = shadowOf(mine).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
		}
		// Once mentions have been opened, the @ entry drops its unread count.
		assertEquals("@我", ((TextView) mine.findViewById(R.id.textview_user_info_mine_at)).getText().toString());
		assertEquals("shield", opened[4].getStringExtra("keyword_type"));
		assertEquals(0, opened[5].getIntExtra("intent_user_info_type", -1));
		assertEquals(0, opened[5].getIntExtra("intent_friend_type", -1));
		assertEquals(1, opened[6].getIntExtra("intent_friend_type", -1));

		// the accounts screen from the options menu: deleting the only account logs out, and the result goes on
		shadowOf(mine).clickMenuItem(7);
		Intent accounts = shadowOf(mine).getNextStartedActivity();
		AccountActivity acc = Robolectric.buildActivity(AccountActivity.class, accounts).setup().get();
		// Edit mode shows the delete control on each account row.
		acc.findViewById(R.id.imageview_account_manager_edit).performClick();
		row((ListView) acc.findViewById(R.id.listview_account_manager_account), 0).findViewById(R.id.textview_account_item_delete).performClick();
		waitFor("accounts screen closes", acc::isFinishing);
		assertNull(ObdavioProviderDao.getUserByName("林小雨", acc));
		// The results are chained by hand. The accounts screen's result finishes the profile
		// screen, and the profile's result makes the main screen log out.
		shadowOf(mine).receiveResult(accounts, shadowOf(acc).getResultCode(), null);
		assertTrue(mine.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(mine).getResultCode(), null);
		waitFor("logged-out main screen", () -> main.getString(R.string.main_toolbar_middle_unlogin)
				.equals(((TextView) main.findViewById(R.id.textview_main_toolbar_left)).getText().toString()));
	}

	@Test
	public void mentionsPageWithoutSkips() throws Exception {
		as("陈志远");
		// 陈志远 posts 21 mentions of 林小雨.
		for (int i = 1; i <= 21; i++) {
			StatusWriteApi.updateStatus("@林小雨 第" + i + "条提到你");
		}
		UserInfoMineActivity mine = mine(0);
		ListMentionsActivity at = open(mine, mine.findViewById(R.id.textview_user_info_mine_at), ListMentionsActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) at.findViewById(R.id.listview_list);
		waitFor("first page", () -> rows(list).getCount() == 20);
		// refresh() on the pull-to-refresh list loads the next page. The total of 22 includes one
		// seeded mention outside the loop.
		list.refreshable.refresh();
		waitFor("second page", () -> rows(list).getCount() == 22);
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < 22; i++) {
			ids.add(((StatusGroup) rows(list).getItem(i)).main.id);
		}
		// Twenty-two distinct ids mean the two pages neither overlap nor skip rows.
		assertEquals(22, ids.size());
		assertTrue(((StatusGroup) rows(list).getItem(21)).main.text.contains("下次一起来"));
	}

	@Test
	public void commentsToMe() throws Exception {
		as("林小雨");
		// updateStatus returns the new post as JSON. Its id becomes the target of the comments
		// below.
		String mineId = String.valueOf(new JsonObject(StatusWriteApi.updateStatus("今天的晚霞")).getLong("id"));
		as("陈志远");
		for (int i = 1; i <= 17; i++) {
			StatusWriteApi.commentStatus(mineId, "第" + i + "条评论", null, null, null);
		}
		UserInfoMineActivity mine = mine(0);
		ListMyCommentActivity comments = open(mine, mine.findViewById(R.id.textview_user_info_mine_comment), ListMyCommentActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) comments.findViewById(R.id.listview_list);
		// Seventeen comments were posted here, so the first page of 20 also includes comments
		// seeded elsewhere.
		waitFor("first page", () -> rows(list).getCount() == 20);
		View first = row(list, 0);
		WriteWeiboActivity reply = open(comments, first.findViewById(R.id.textview_list_item_body_reply_comment), WriteWeiboActivity.class);
		// Reply opens the writer in mode 5, with the comment itself in intent_comment. Row 0 is
		// the newest comment, 第17条评论.
		assertEquals(5, reply.getIntent().getIntExtra("intent_write_weibo_flag", -1));
		assertEquals("第17条评论", ((Comment) reply.getIntent().getSerializableExtra("intent_comment")).text);
		// Tapping a row's header opens the commenter's profile, with the commenter carried as a
		// User extra.
		first.findViewById(R.id.relativelayout_list_item_header).performClick();
		Intent profile = shadowOf(comments).getNextStartedActivity();
		assertEquals(UserInfoOtherActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("陈志远", ((User) profile.getSerializableExtra("intent_user")).screenName);

		// Pulling up from the list's end loads one more comment, the last seeded one.
		pullUp(list);
		waitFor("second page", () -> rows(list).getCount() == 21);
		assertEquals("好美！下次带上我。", ((Comment) rows(list).getItem(20)).text);
	}

	@Test
	public void favouritesPageAndUnfavouriteRemovesRow() throws Exception {
		as("陈志远");
		long[] ids = new long[19];
		// 19 posts by 陈志远. 林小雨 then adds each one to her favourites.
		for (int i = 0; i < 19; i++) {
			ids[i] = new JsonObject(StatusWriteApi.updateStatus("值得收藏的第" + i + "条")).getLong("id");
		}
		as("林小雨");
		for (long id : ids) {
			FavoriteApi.addFavorite(String.valueOf(id));
		}
		UserInfoMineActivity mine = mine(0);
		ListFavoriteActivity favs = open(mine, mine.findViewById(R.id.linearlayout_user_info_mine_favorite), ListFavoriteActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) favs.findViewById(R.id.listview_list);
		waitFor("first page", () -> rows(list).getCount() == 20);
		list.refreshable.refresh();
		waitFor("second page", () -> rows(list).getCount() == 21);

		StatusGroup second = (StatusGroup) rows(list).getItem(1);
		// The list position includes the header rows, while the id stays the adapter index 1.
		list.performItemClick(row(list, 1), 1 + list.getHeaderViewsCount(), 1);
		Intent detailIntent = shadowOf(favs).getNextStartedActivity();
		WeiboTweetActivity detail = Robolectric.buildActivity(WeiboTweetActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_favorite).performClick();
		// Result code 106 is the detail screen's report that the tweet was removed from the
		// favourites.
		waitFor("un-favourite", () -> shadowOf(detail).getResultCode() == 106);
		// Feeding that result back removes the row locally, so 21 rows become 20.
		shadowOf(favs).receiveResult(detailIntent, 106, shadowOf(detail).getResultIntent());
		assertEquals(20, rows(list).getCount());
		for (int i = 0; i < 20; i++) {
			assertFalse(((StatusGroup) rows(list).getItem(i)).main.id == second.main.id);
		}
		// The server's first 50 favourites no longer contain the tweet. The check matches its id
		// followed by a comma so longer ids cannot match.
		assertFalse(FavoriteApi.getFavorites("1", "50").contains("\"id\":" + second.main.id + ","));
	}

	@Test
	public void privateMessages() {
		// more unread than the inbox holds
		UserInfoMineActivity mine = mine(5);
		ListDirectMessageActivity dms = open(mine, mine.findViewById(R.id.textview_user_info_mine_private), ListDirectMessageActivity.class);
		assertEquals(5, dms.getIntent().getIntExtra("intent_direct_messages_new_count", 0));
		ListView list = (ListView) dms.findViewById(R.id.listview_list_directmessages);
		waitFor("conversations", () -> list.getAdapter().getCount() == 2);
		View newest = row(list, 0);
		// Each conversation shows the contact's name with a count in brackets, then its newest
		// message.
		assertEquals("王晓梅 (1)", ((TextView) newest.findViewById(R.id.textview_directmessages_item_username)).getText().toString());
		assertEquals("照片拍得真好，用的什么相机？", ((TextView) newest.findViewById(R.id.textview_directmessages_item_content)).getText().toString());
		// A ColorDrawable background marks a conversation whose newest message is incoming.
		assertTrue(newest.getBackground() instanceof ColorDrawable);
		View older = row(list, 1);
		assertEquals("陈志远 (2)", ((TextView) older.findViewById(R.id.textview_directmessages_item_username)).getText().toString());
		assertNull(older.getBackground()); // its newest message is the one I sent

		// This list has no header, so position and id are both the adapter index 1.
		list.performItemClick(older, 1, 1);
		Intent next = shadowOf(dms).getNextStartedActivity();
		assertEquals(DirectMessageActivity.class.getName(), next.getComponent().getClassName());
		DirectMessageActivity talk = Robolectric.buildActivity(DirectMessageActivity.class, next).setup().get();
		assertEquals("陈志远", ((TextView) talk.findViewById(R.id.textview_list_directmessage_title)).getText().toString());
		// The conversation screen is titled with the contact and lists that contact's two
		// messages.
		assertEquals(2, ((ListView) talk.findViewById(R.id.listview_list_directmessage)).getAdapter().getCount());
	}

	@Test
	public void deleteOwnTweet() throws Exception {
		UserInfoMineActivity mine = mine(0);
		// The signed-in account is captured so the server can be queried afterwards with its
		// credentials.
		Account me = app.account;
		ListView list = (ListView) mine.findViewById(R.id.listview_user_info_mine);
		waitFor("own tweets", () -> rows(list).getCount() > 0);
		int before = rows(list).getCount();
		StatusGroup newest = (StatusGroup) rows(list).getItem(0);
		// Deleting asks for confirmation first. The row is removed only after the positive button.
		row(list, 0).findViewById(R.id.imageview_list_item_my_weibo_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("row removed", () -> rows(list).getCount() == before - 1);
		assertFalse(((StatusGroup) rows(list).getItem(0)).main.id == newest.main.id);
		// The timeline API is configured with the app account's credentials before the server
		// query.
		StatusTimelineApi.getInstance(me.accessToken, me.tokenSecret);
		String timeline = StatusTimelineApi.getUserTimeline(me.userId, "0", "0", "50", "1", "0", "0");
		// The server's own timeline for the user also has one tweet fewer, so the deletion reached
		// the server and not only the list.
		assertEquals(before - 1, new JsonArray(timeline).length());
	}
}
