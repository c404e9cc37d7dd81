/*
 * Robolectric tests of the home timeline list and the two tweet detail screens, built on the
 * shared timeline steps that sign in, open the timeline and keep the last detail intent in detail.
 * Each detail's result is handed back to its list with returnResult, and the list's rows are then
 * checked for favourite flags and hidden rows. Likes and favourites are also confirmed against the
 * server through the microblog and service APIs. Touch sequences go to the pull-to-refresh list
 * directly, and the main looper is idled so scrolling and padding changes apply before they are
 * read.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.adapter.ChenbaoAdapter;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Status;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.microblog.FavoriteApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.span.TweetRelateSpan;
import com.obdavio.android.ui.ChenbaoMainActivity;
import com.obdavio.android.ui.ListChenbaoActivity;
import com.obdavio.android.ui.ListCommentActivity;
import com.obdavio.android.ui.ListWeiboActivity;
import com.obdavio.android.ui.ShowPicActivity;
import com.obdavio.android.ui.TweetRelateActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WeiboTweetActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12 home timeline, J13 tweet detail, J14 tweet detail with related tweets. */
public class TimelineDetailTest extends TimelineSteps {

	/**
	 * Text of the refresh result line, which reports how many statuses the last update loaded.
	 */
	private String banner(Activity a) {
		return text(a, R.id.textView_show_refresh_result);
	}

	/** Answers 是 to "是否要删除此条微博" and waits for the detail to close. */
	private static void hide(Activity tweet) {
		// The hide button asks for confirmation first; the positive button of the latest alert
		// dialog is what confirms it.
		tweet.findViewById(HIDE).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Hiding finishes the detail screen; callers then pass its result back to the list with
		// returnResult.
		waitFor("hidden", tweet::isFinishing);
	}

	private String favourites() {
		// getInstance receives the account's token and secret ahead of the static call that reads
		// the first page of 20 favourites.
		FavoriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// Returns the raw response text; callers search it for "id":<n> of a tweet.
		return FavoriteApi.getFavorites("1", "20");
	}

	@Test
	public void homeTimeline() {
		// openTimeline returns only after the first page is visible.
		openTimeline();
		assertEquals("更新了 20 条数据", banner(weibo));
		assertEquals(20, rows().getCount());
		// Rows must be strictly newest first: each id greater than the next row's.
		for (int i = 1; i < 20; i++) {
			assertTrue(row(i - 1).main.id > row(i).main.id);
		}
		// a pull at the top that turns into a scroll away and is let go there: the next pull counts from its own touch
		View header = list.getAdapter().getView(0, null, list);
		// Header top padding with nothing pulled, the base the later pull is measured against.
		int closed = header.getPaddingTop();
		// The finger goes down at y 200, moves down to 230 (a pull of 30), then up past the start
		// to 20, so the pull turns into a scroll away from the top.
		int[] ys = {230, 260, 200, 140, 80, 20};
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i + 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		// The finger lifts at y 20, away from the top; after idling, the list must have scrolled
		// past its first row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Back to the top so the next gesture starts a fresh pull.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Down at y 50 and a move to 100 is a new pull of 50. The expected closed + 20 depends
		// only on this touch, not on the earlier one released away from the top.
		list.dispatchTouchEvent(MotionEvent.obtain(t + 600, t + 600, MotionEvent.ACTION_DOWN, 100, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t + 600, t + 620, MotionEvent.ACTION_MOVE, 100, 100, 0));
		assertEquals(closed + 20, header.getPaddingTop());
		list.dispatchTouchEvent(MotionEvent.obtain(t + 600, t + 640, MotionEvent.ACTION_UP, 100, 100, 0));
		// older ones at the end, no repeats
		weibo.refresh();
		waitFor("older page", () -> rows().getCount() > 20);
		// After the older page is appended, any id seen twice makes add return false and fails the
		// test.
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < rows().getCount(); i++) {
			assertTrue(ids.add(row(i).main.id));
		}
		// pull down: a status posted since comes on top
		StatusWriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// Posted on the server after the first load; update fetches newer statuses, and the banner
		// must count exactly 1.
		StatusWriteApi.updateStatus("刚到家，下雪了。");
		weibo.update();
		waitFor("newer status", () -> "更新了 1 条数据".equals(banner(weibo)));
		assertEquals("刚到家，下雪了。", row(0).main.text);

		// a tap on a row opens its detail (the pull header does not shift it), the avatar the profile
		WeiboTweetActivity tweet = openDetail(row(1).main.text);
		assertEquals(row(1).main.id, detailId());
		assertEquals(1, detail.getIntExtra("intent_tweet_position", -1));
		// The row view is built fresh from the adapter; its logo click starts the profile screen
		// from the timeline activity.
		rows().getView(1, null, list).findViewById(R.id.imageview_list_item_logo).performClick();
		assertStarted(weibo, UserInfoOtherActivity.class);

		// what the detail returns shows in the list: favourited (105), hidden (103)
		tweet.findViewById(FAVOURITE).performClick();
		// Favouriting sets result 105 on the detail; once returned, the timeline marks row 1 as
		// favourited.
		waitFor("favourite", () -> shadowOf(tweet).getResultCode() == 105);
		returnResult(weibo, detail, tweet);
		assertTrue(row(1).main.favorited);
		long hidden = row(1).main.id;
		// A second detail from the same intent, so hiding acts on the same row; after its result,
		// row 1 holds a different status.
		WeiboTweetActivity again = Robolectric.buildActivity(WeiboTweetActivity.class, detail).setup().get();
		hide(again);
		returnResult(weibo, detail, again);
		assertTrue(row(1).main.id != hidden);

		// reopened: the cached page shows (the network has nothing newer), the hidden one stays away
		ListWeiboActivity cached = Robolectric.buildActivity(ListWeiboActivity.class).setup().get();
		// Waits for the network's empty answer. The rows then come from the cache: at least 10,
		// none with the hidden id.
		waitFor("network answer", () -> cached.getString(R.string.weibo_no_data).equals(banner(cached)));
		// list is reassigned so rows() and row() read the reopened activity's list.
		list = (ListView) cached.findViewById(R.id.listview_list);
		assertTrue(rows().getCount() >= 10);
		for (int i = 0; i < rows().getCount(); i++) {
			assertTrue(row(i).main.id != hidden);
		}
	}

	@Test
	public void tweetDetail() {
		openTimeline();
		weibo.refresh();
		// Two pages are loaded before rows are looked up by their text.
		waitFor("older page", () -> rows().getCount() > 20);

		// 王晓梅's 早茶: picture, counts from the app's server (8 likes) and the microblog (1 comment, 1 forward)
		WeiboTweetActivity tweet = openDetail("广州的早茶");
		assertEquals("王晓梅", text(tweet, R.id.textview_list_item_nickname));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.imageview_list_item_body).getVisibility());
		// Counts arrive asynchronously; once comments show 1, the forward and like counts are read
		// directly.
		waitFor("counts", () -> "1".equals(text(tweet, COMMENT_NUM)));
		assertEquals("1", text(tweet, FORWARD_NUM));
		assertEquals("8", text(tweet, LIKE_NUM));

		// favourite remove, then add, each kept by the server and reported back
		String id = "\"id\":" + detailId();
		// The tweet starts favourited, so the first tap removes it (result 106) and the second
		// adds it back (105). Each step is checked against the server's list.
		tweet.findViewById(FAVOURITE).performClick();
		waitFor("un-favourite", () -> shadowOf(tweet).getResultCode() == 106);
		assertTrue(!favourites().contains(id));
		tweet.findViewById(FAVOURITE).performClick();
		waitFor("favourite", () -> shadowOf(tweet).getResultCode() == 105);
		assertTrue(favourites().contains(id));

		// like: 8 becomes 9, here and on the app's server
		tweet.findViewById(LIKE).performClick();
		waitFor("like", () -> "9".equals(text(tweet, LIKE_NUM)));
		// substring(5) drops the 5-character "id": prefix, leaving the bare number for the ids
		// array; the like counts for it must include [9,0].
		assertTrue(ObdavioService.getLikeCounts("{\"ids\":[" + id.substring(5) + "]}").contains("[9,0]"));

		// a forward shows the original under it, with its picture
		WeiboTweetActivity retweet = openDetail("转发一下");
		assertTrue(text(retweet, R.id.textview_list_item_footer).startsWith("王晓梅 : 广州的早茶"));
		// A long press on the original's picture starts the picture viewer.
		retweet.findViewById(R.id.imageview_list_item_footer).performLongClick();
		assertStarted(retweet, ShowPicActivity.class);

		// a GIF goes through its download page into the web view
		WeiboTweetActivity gif = openDetail("小猫咪");
		// The GIF is shown in the web view only once its page has loaded, hence the wait.
		waitFor("gif page", () -> gif.findViewById(R.id.webview_list_item_body).getVisibility() == View.VISIBLE);
	}

	@Test
	public void tweetDetailWithRelated() throws Exception {
		// Signs in and brings up the main screen; the timeline is not needed here.
		openMain();
		// someone forwarded the hot pot of the 美食 channel: a related tweet
		JsonArray page = new JsonObject(ObdavioService.fetchChenbaoPage("美食", null, null, "json", "1", "20", ""))
				.getJsonArray("result");
		// Every status on the channel's first 20 whose text holds 火锅 is reposted with 馋了, giving
		// it a related tweet.
		for (int i = 0; i < page.length(); i++) {
			Status item = Status.parseStatus(page.getJsonObject(i).getJsonObject("main"));
			if (item.text.contains("火锅")) {
				StatusWriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
				StatusWriteApi.repostStatus(String.valueOf(item.id), "馋了", "0");
			}
		}
		ChenbaoMainActivity channels = Robolectric.buildActivity(ChenbaoMainActivity.class).setup().get();
		ViewGroup pages = (ViewGroup) channels.findViewById(R.id.scrolllayout_main_chenbao);
		// The channel page holds several grids; every cell tagged 美食 is clicked, and follow then
		// expects the channel list to have been started.
		for (int p = 0; p < pages.getChildCount(); p++) {
			GridView grid = (GridView) pages.getChildAt(p);
			for (int i = 0; i < grid.getCount(); i++) {
				// The cell is built from the adapter so its tag can be read whether or not it is
				// laid out.
				View cell = grid.getAdapter().getView(i, null, grid);
				if ("美食".equals(cell.getTag())) {
					grid.performItemClick(cell, i, i);
				}
			}
		}
		ListChenbaoActivity food = follow(channels, ListChenbaoActivity.class);
		ListView foodList = (ListView) food.findViewById(R.id.listview_list);
		waitFor("channel page", () -> foodList.getVisibility() == View.VISIBLE);
		// The list's adapter wraps the channel adapter in a header adapter; the rows live in the
		// wrapped one.
		ChenbaoAdapter items = (ChenbaoAdapter) ((HeaderViewListAdapter) foodList.getAdapter()).getWrappedAdapter();

		// a tap on the text of a row (its link) opens the detail with its related tweets
		TweetRelateActivity hotpot = openRelated(food, items, "火锅");
		assertTrue(text(hotpot, R.id.textview_list_item_obdavio_detail_main_body).startsWith("冬天就要吃火锅"));
		assertEquals(View.VISIBLE, hotpot.findViewById(R.id.imageview_list_item_obdavio_detail_main_body).getVisibility());
		ListView related = (ListView) hotpot.findViewById(R.id.listview_list_item_obdavio_detail_relate_body);
		// Two related entries: the status itself and the repost, whose text is at position 1.
		assertEquals(2, related.getAdapter().getCount());
		assertEquals("馋了", ((Status) related.getAdapter().getItem(1)).text);
		// 26 likes before the tap, 27 after it.
		waitFor("counts", () -> "26".equals(text(hotpot, LIKE_NUM)));
		assertEquals("1", text(hotpot, COMMENT_NUM));
		hotpot.findViewById(LIKE).performClick();
		waitFor("like", () -> "27".equals(text(hotpot, LIKE_NUM)));
		hotpot.findViewById(FAVOURITE).performClick();
		waitFor("favourite", () -> shadowOf(hotpot).getResultCode() == 105);
		assertTrue(favourites().contains("\"id\":" + detailId()));
		hotpot.findViewById(COMMENTS).performClick();
		assertStarted(hotpot, ListCommentActivity.class);

		// hide: the row leaves the channel list
		int before = items.getCount();
		hide(hotpot);
		returnResult(food, detail, hotpot);
		// Hiding removes exactly one row from the channel adapter once the result is returned.
		assertEquals(before - 1, items.getCount());

		TweetRelateActivity tart = openRelated(food, items, "蛋挞");
		// This row's picture is a GIF, which ends up in the detail's web view.
		waitFor("gif page", () -> tart.findViewById(R.id.webview_list_item_obdavio_detail_main_body).getVisibility() == View.VISIBLE);
	}

	/**
	 * Finds the first channel row whose body holds the words and clicks the first TweetRelateSpan
	 * in its text, as a tap on the link would. The for-result intent is kept in detail for
	 * detailId and returnResult, and the method fails when no row matches.
	 */
	private TweetRelateActivity openRelated(ListChenbaoActivity food, ChenbaoAdapter items, String words) {
		ListView foodList = (ListView) food.findViewById(R.id.listview_list);
		for (int i = 0; i < items.getCount(); i++) {
			// Each row view is built fresh from the adapter and is not attached to the list, so
			// the span's onClick is called directly instead of sending a touch.
			TextView body = (TextView) items.getView(i, null, foodList).findViewById(R.id.textview_list_item_obdavio_main_body);
			if (body.getText().toString().contains(words)) {
				Spanned text = (Spanned) body.getText();
				text.getSpans(0, text.length(), TweetRelateSpan.class)[0].onClick(body);
				TweetRelateActivity tweet = openForResult(food, TweetRelateActivity.class);
				detail = asked;
				return tweet;
			}
		}
		throw new AssertionError("no row with " + words);
	}
}
