/*
 * Robolectric tests of the VIP timeline, the VIP listener service, follow management, the unread
 * badge and the tweet gallery opened from a notification. Statuses are posted on the server as
 * other users through a login of their own. The listener is built either from the intent the main
 * screen started or fresh, and its poll results are read back through broadcasts, notifications,
 * the open VIP list and the cache the next VIP screen loads. Every test calls loggedInMain first,
 * which sets the main field the other helpers rely on.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obdavio.android.jobs.MyProfileListsTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.User;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.VipListerenService;
import com.obdavio.android.service.microblog.FavoriteApi;
import com.obdavio.android.service.microblog.FriendshipApi;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.ui.IdolSearchUserActivity;
import com.obdavio.android.ui.ListVipActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.SettingListenActivity;
import com.obdavio.android.ui.TweetActivity;
import com.obdavio.android.ui.UserInfoMineActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.ObdavioGallery;
import com.obdavio.android.widget.PullToRefreshListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** J34–J36, J11, J15: the VIP (特别关注) timeline, follow management, the VIP listener, unread badge, tweet gallery. */
public class VipTest extends AppTestBase {
	/**
	 * Set by loggedInMain; openVip and the toolbar checks read it, so loggedInMain must run first
	 * in each test.
	 */
	private MainActivity main;

	/** 林小雨 (VIPs 陈志远 and 王晓梅, also follows 晨报编辑部) signs in; the main screen comes up logged in. */
	private void loggedInMain() {
		login("林小雨", "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("logged-in main screen",
				() -> main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility() == View.VISIBLE);
	}

	/** Another user posts a status on the server. */
	private static void post(String name, String text) throws Exception {
		// Logs in as the named user with password 123456 for its own token and secret, so the
		// status is posted by that user, not the signed-in one.
		JsonObject result = new JsonObject(ObdavioService.login(name, "123456")).getJsonObject("result");
		StatusWriteApi.getInstance(result.getString("token"), result.getString("secret"));
		StatusWriteApi.updateStatus(text);
	}

	/** Starts the service the main screen asked for, as Android would; its first poll runs at once. */
	private ServiceController<VipListerenService> startListener() {
		// Takes the service intent the main screen queued; the assertion fails if it names another
		// service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(VipListerenService.class.getName(), started.getComponent().getClassName());
		// Only create() is driven, with no start command, so any poll that runs comes from
		// creation.
		return Robolectric.buildService(VipListerenService.class, started).create();
	}

	private Intent lastBroadcast(String action) {
		// Walks the broadcasts from newest to oldest, so the latest one with the action is
		// returned; null when none was sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * Clicks the 特别关注 grid cell and builds the VIP list from the intent it started.
	 */
	private ListVipActivity openVip() {
		GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
		for (int i = 0; i < grid.getCount(); i++) {
			if ("特别关注".equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ListVipActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ListVipActivity.class, started).setup().get();
	}

	/**
	 * The position is counted in the list's own adapter, the same one whose count the waits
	 * compare with the footer count.
	 */
	private static String text(PullToRefreshListView list, int row) {
		return ((StatusGroup) list.getAdapter().getItem(row)).main.text;
	}

	@Test
	public void vipTimeline() throws Exception {
		loggedInMain();
		ListVipActivity vip = openVip();
		// nothing cached yet: the code's "no data" toast, the warnings stay
		assertEquals(vip.getString(R.string.vip_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, vip.findViewById(R.id.imageview_list_warn).getVisibility());
		// the listener's new VIP tweets arrive on top of the open timeline
		post("王晓梅", "刚到的特别关注微博");
		ServiceController<VipListerenService> service = startListener();
		PullToRefreshListView list = (PullToRefreshListView) vip.findViewById(R.id.listview_list);
		// getCount includes the footer, so a count above the footer count means at least one
		// status has arrived.
		waitFor("tweets from the listener", () -> list.getCount() > list.getFooterViewsCount());
		service.destroy();
		// The listener's tweet goes on top, and the warning image is then hidden.
		assertEquals("刚到的特别关注微博", text(list, 0));
		assertEquals(View.GONE, vip.findViewById(R.id.imageview_list_warn).getVisibility());
		// next visit: today's VIP tweets from the cache the listener filled
		ListVipActivity again = openVip();
		PullToRefreshListView cached = (PullToRefreshListView) again.findViewById(R.id.listview_list);
		waitFor("cached VIP timeline", () -> cached.getCount() > cached.getFooterViewsCount());
		assertEquals("刚到的特别关注微博", text(cached, 0));
		// a batch whose oldest tweet is the one shown on top adds the newer one
		post("王晓梅", "又一条特别关注微博");
		// Sets vipMaxId to one below the top status's id, so the poll's batch reaches down to that
		// status; only the newer post should be added above it.
		app.account.vipMaxId = String.valueOf(((StatusGroup) cached.getAdapter().getItem(0)).main.id - 1);
		poll();
		assertEquals("又一条特别关注微博 刚到的特别关注微博", text(cached, 0) + " " + text(cached, 1));
	}

	/** One poll of the listener, as a new start of the service runs it at once. */
	private void poll() {
		// Counts broadcasts first, so the wait accepts only an action_vip sent during this poll,
		// not one left from an earlier one.
		int before = shadowOf(app).getBroadcastIntents().size();
		ServiceController<VipListerenService> service = Robolectric.buildService(VipListerenService.class).create();
		// The latest action_vip must sit at or past the old size, i.e. it was sent after this
		// method began.
		waitFor("listener's poll", () -> lastBroadcast("action_vip") != null
				&& shadowOf(app).getBroadcastIntents().lastIndexOf(lastBroadcast("action_vip")) >= before);
		service.destroy();
	}

	@Test
	public void listenerKnowsVipListAndTimelineKeepsOrderAndPagesBack() throws Exception {
		loggedInMain();
		// Twenty earlier posts before the three named ones give the pull-up further down older
		// statuses to load.
		for (int i = 1; i <= 20; i++) {
			post("王晓梅", "早些的第" + i + "条");
		}
		post("王晓梅", "第一条");
		// Two polls with posts in between; the cache must still list the three newest first across
		// both batches.
		poll();
		post("陈志远", "第二条");
		post("王晓梅", "第三条");
		poll();
		// the cache the two polls filled is newest first
		PullToRefreshListView list = (PullToRefreshListView) openVip().findViewById(R.id.listview_list);
		waitFor("cached VIP timeline", () -> list.getCount() > list.getFooterViewsCount());
		assertEquals("第三条 第二条 第一条", text(list, 0) + " " + text(list, 1) + " " + text(list, 2));
		// follow management was never opened: a pull-up still loads older VIP statuses, without repeats
		int shown = rows(list).getCount();
		// Follow management was never opened, so the pull-up runs on whatever VIP data the
		// listener set up at sign-in.
		MyProfileListsTest.pullUp(list);
		waitFor("older statuses", () -> rows(list).getCount() > shown);
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			ids.add(((StatusGroup) rows(list).getItem(i)).main.id);
		}
		assertEquals(rows(list).getCount(), ids.size());
		// The last row's text is the failure message. More than 22 distinct rows means the pull-up
		// reached the earlier posts, not only the 3 newest.
		assertTrue(text(list, rows(list).getCount() - 1), ids.size() > 22);
		// and a VIP's profile shows him as 特别关注
		UserInfoOtherActivity other = MyProfileListsTest.open(main, MyProfileListsTest.row(list, 0)
				.findViewById(R.id.imageview_list_item_logo), UserInfoOtherActivity.class);
		// The profile opened from the first row's avatar must show the VIP mark once loaded.
		waitFor("VIP mark", () -> OtherProfileTest.shown(other, R.id.imageview_user_info_other_vip));
	}

	@Test
	public void followManagement() throws Exception {
		loggedInMain();
		// 林小雨 also follows three new users, six in all
		FriendshipApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		for (String name : new String[] { "新朋友一", "新朋友二", "新朋友三" }) {
			FriendshipApi.createFriendship(new JsonObject(ObdavioService.login(name, "123456")).getJsonObject("result").getString("uid"));
		}
		ListVipActivity vip = openVip();
		// The warning image opens the listen settings screen.
		vip.findViewById(R.id.imageview_list_warn).performClick();
		Intent started = shadowOf(vip).getNextStartedActivity();
		SettingListenActivity listen = Robolectric.buildActivity(SettingListenActivity.class, started).setup().get();
		GridView vipGrid = (GridView) listen.findViewById(R.id.gridView_setting_listen_grid_1);
		GridView idolGrid = (GridView) listen.findViewById(R.id.gridView_setting_listen_grid_2);
		// The VIP grid starts with the account's two VIPs.
		waitFor("VIP page", () -> vipGrid.getAdapter().getCount() == 2);
		// Edit mode must be on for taps on cells to tick them.
		listen.findViewById(R.id.imageview_setting_listen_edit).performClick();
		// following page: nothing ticked is refused, 晨报编辑部 ticked becomes a VIP
		listen.findViewById(R.id.imageview_setting_listen_setting_normal).performClick();
		slide(listen);
		waitFor("following page", () -> idolGrid.getAdapter().getCount() == 6);
		// Submitting with nothing ticked gives please_select_user, and with all six ticked gives
		// more_than_5.
		listen.findViewById(R.id.textview_setting_listen_bottom_left).performClick();
		assertEquals(listen.getString(R.string.please_select_user), ShadowToast.getTextOfLatestToast());
		tickAll(idolGrid);
		listen.findViewById(R.id.textview_setting_listen_bottom_left).performClick();
		assertEquals(listen.getString(R.string.more_than_5), ShadowToast.getTextOfLatestToast());
		// A second pass over every cell reverses the first, so only the tick that follows remains.
		tickAll(idolGrid);
		tick(idolGrid, "晨报编辑部");
		listen.findViewById(R.id.textview_setting_listen_bottom_left).performClick();
		waitFor("moved to VIP", () -> listen.getString(R.string.vip_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(vipMembers().contains("晨报编辑部"));
		// VIP page: cancelling 王晓梅 asks first, then ends the follow
		listen.findViewById(R.id.imageview_setting_listen_setting_vip).performClick();
		slide(listen);
		tick(vipGrid, "王晓梅");
		listen.findViewById(R.id.textview_setting_listen_bottom_right).performClick();
		// Cancelling a VIP asks first; only the positive button goes on to end the follow.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要取消关注吗", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("VIP cancelled", () -> listen.getString(R.string.del_vip_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(vipMembers().contains("王晓梅"));
		// One member moved in and one cancelled, so the grid is back to two.
		assertEquals(2, vipGrid.getAdapter().getCount());
		// search for users to follow
		((EditText) listen.findViewById(R.id.edittext_setting_listen_search)).setText("张");
		listen.findViewById(R.id.button_setting_listen_search).performClick();
		started = shadowOf(listen).getNextStartedActivity();
		IdolSearchUserActivity search = Robolectric.buildActivity(IdolSearchUserActivity.class, started).setup().get();
		GridView found = (GridView) search.findViewById(R.id.gridview_idol_search_friends);
		waitFor("search results", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertEquals("张伟", ((User) found.getAdapter().getItem(0)).screenName);
		// a second keyword searched while the first one waits on the stand-in (it answers under its lock) is the one shown
		synchronized (server) {
			((EditText) search.findViewById(R.id.edittext_idol_search_search)).setText("王");
			search.findViewById(R.id.button_idol_search_search).performClick();
			((EditText) search.findViewById(R.id.edittext_idol_search_search)).setText("陈");
			search.findViewById(R.id.button_idol_search_search).performClick();
		}
		// Requires exactly one result and that it is the second keyword's, so an answer to the
		// first keyword arriving later would fail the wait.
		waitFor("second search", () -> found.getAdapter().getCount() == 1
				&& "陈志远".equals(((User) found.getAdapter().getItem(0)).screenName));
	}

	/** Lets the page slide of the tab finish: time passes and a frame is drawn (ScrollLayout reports in computeScroll). */
	private static void slide(Activity activity) {
		// The bitmap is sized from the decor view, so the activity must already be laid out; a
		// zero width or height would make createBitmap throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps the user's cell in edit mode. */
	private static void tick(GridView grid, String name) {
		// Every cell with the name is clicked, so a name listed twice would be toggled twice.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((User) grid.getAdapter().getItem(i)).screenName)) {
				// The click goes to the cell view the adapter builds, not through the grid's item
				// click.
				grid.getAdapter().getView(i, null, grid).performClick();
			}
		}
	}

	/**
	 * Toggles every cell once; calling it twice restores the previous ticks.
	 */
	private static void tickAll(GridView grid) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			grid.getAdapter().getView(i, null, grid).performClick();
		}
	}

	/** The members of the account's VIP list on the server. */
	private String vipMembers() throws Exception {
		UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// The response is parsed and printed back as text so callers can search it for names.
		return new JsonObject(UserApi.getListMembers("-1", app.account.userId, app.account.vipGroupId)).toString();
	}

	@Test
	public void listenerNotifiesAndBroadcasts() throws Exception {
		loggedInMain();
		// DEFAULT_VIBRATE stored as the notification flag must come back as the notification's
		// defaults.
		SetupPrefs.getInstance(app).putInt("pref_notification_flag", Notification.DEFAULT_VIBRATE);
		post("陈志远", "特别关注的新微博");
		ServiceController<VipListerenService> service = startListener();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
		waitFor("action_vip", () -> lastBroadcast("action_vip") != null);
		service.destroy();
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getAllNotifications().get(0).defaults);
		// The action_vip broadcast carries the new statuses under intent_tweets; the first group
		// is the one just posted.
		StatusGroupList tweets = (StatusGroupList) lastBroadcast("action_vip").getSerializableExtra("intent_tweets");
		assertEquals("特别关注的新微博", ((StatusGroup) tweets.groups.get(0)).main.text);
	}

	@Test
	public void unreadBadge() throws Exception {
		loggedInMain();
		// A mention of the signed-in user, so the server's unread counts become non-zero and the
		// listener shows the badge.
		post("张伟", "@林小雨 晚上一起打球？");
		ServiceController<VipListerenService> service = startListener();
		TextView badge = (TextView) main.findViewById(R.id.textview_main_toolbar_left_logo);
		waitFor("unread badge", () -> badge.getVisibility() == View.VISIBLE);
		service.destroy();
		StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// Reads the unread counts from the server; the badge must show the sum of mentions, direct
		// messages and comments.
		JsonObject unread = new JsonObject(StatusTimelineApi.getUnread("0", null));
		int mentions = unread.getInt("mentions");
		assertTrue(mentions > 1);
		assertEquals("" + (mentions + unread.getInt("dm") + unread.getInt("comments")), badge.getText().toString());
		// a tap on the toolbar takes the counts to my profile and clears the badge
		main.findViewById(R.id.relativelayout_main_toolbar_left).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfoMineActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(unread.getInt("comments"), started.getIntExtra("intent_unread_comment", 0));
		assertEquals(unread.getInt("dm"), started.getIntExtra("intent_unread_private", 0));
		assertEquals(View.GONE, badge.getVisibility());
		UserInfoMineActivity mine = Robolectric.buildActivity(UserInfoMineActivity.class, started).setup().get();
		// The mention count reaches the profile's at-me label in parentheses.
		assertEquals(mine.getString(R.string.at_me) + " (" + mentions + ")",
				((TextView) mine.findViewById(R.id.textview_user_info_mine_at)).getText().toString());
		// the counts read there are cleared on the server, so the next poll does not bring them back
		mine.findViewById(R.id.textview_user_info_mine_at).performClick();
		mine.findViewById(R.id.textview_user_info_mine_comment).performClick();
		mine.findViewById(R.id.textview_user_info_mine_private).performClick();
		waitFor("counts cleared on the server", () -> {
			// The API throws checked exceptions, which the lambda cannot pass on, so they are
			// rethrown as AssertionError.
			try {
				JsonObject left = new JsonObject(StatusTimelineApi.getUnread("0", null));
				return left.getInt("mentions") + left.getInt("comments") + left.getInt("dm") == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void notificationOpensTweetGallery() throws Exception {
		loggedInMain();
		post("陈志远", "画廊的前一条");
		post("王晓梅", "画廊的新一条");
		ServiceController<VipListerenService> service = startListener();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
		service.destroy();
		// The intent saved in the notification's PendingIntent starts the gallery screen directly.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		TweetActivity tweets = Robolectric.buildActivity(TweetActivity.class, open).setup().get();
		ObdavioGallery gallery = (ObdavioGallery) tweets.findViewById(R.id.gallery_list_item_detail);
		// The gallery opens on the newest status.
		assertEquals("画廊的新一条", ((StatusGroup) gallery.getSelectedItem()).main.text);
		// swipe to the next page
		long t = SystemClock.uptimeMillis();
		// A drag starting 10 px inside the right edge and moving left by a fifth of the width four
		// times: with a width of 500, x goes 490, 390, 290, 190, 90. The finger then lifts at x
		// 10, a swipe to the next page.
		int y = gallery.getHeight() / 2;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, gallery.getWidth() - 10, y, 0));
		for (int i = 1; i <= 4; i++) {
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
					gallery.getWidth() - 10 - i * gallery.getWidth() / 5, y, 0));
		}
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 10, y, 0));
		// the settling slide reposts itself until its time is up
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("画廊的前一条", ((StatusGroup) gallery.getSelectedItem()).main.text);
		// favourite from this page
		gallery.getSelectedView().findViewById(R.id.imageview_gallery_item_footer_left_favorite).performClick();
		waitFor("favourite added", () -> tweets.getString(R.string.favourite_success).equals(ShadowToast.getTextOfLatestToast()));
		FavoriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// The server's favourites must now include the status favourited from this page.
		assertTrue(new JsonArray(FavoriteApi.getFavorites("1", "20")).toString().contains("画廊的前一条"));
	}
}
