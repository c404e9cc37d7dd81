/*
 * Robolectric tests that walk from the main screen's grid into the 晨报 channel pager, then into a
 * channel's timeline and the trends list, and check what each screen shows. openChenbao is the
 * shared entry point. tapChannel clicks a cell on the pager's first page and returns the intent
 * that click started, and each test builds that intent into the next activity. drag turns a
 * straight finger stroke into a timed series of touch events. rowsOf and opensRelated read a
 * channel list only after it is visible. The tests rely on AppTestBase's app, waitFor and the
 * server data it seeds.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Channel;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.Trend;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.span.TweetRelateSpan;
import com.obdavio.android.ui.ChenbaoMainActivity;
import com.obdavio.android.ui.ListChenbaoActivity;
import com.obdavio.android.ui.ListTrendActivity;
import com.obdavio.android.ui.ListTrendsListActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.widget.ScrollLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/** J30 晨报 (channel grid and a channel's timeline) and J24 trends, from the main grid's 晨报. */
public class ChenbaoTrendsTest extends AppTestBase {

	/** Starts the main screen logged out (the anonymous account) and opens 晨报 from its grid. */
	private ChenbaoMainActivity openChenbao() {
		// setup() runs the activity through create, start and resume, so its grid is populated
		// before it is searched.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The grid is used only after the anonymous sign-in has stored an access token on
		// app.account.
		waitFor("anonymous account", () -> app.account.accessToken != null);
		GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
		// Every item labelled 晨报 is clicked. The started intent is collected once, after the loop.
		for (int i = 0; i < grid.getCount(); i++) {
			if ("晨报".equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only activities started after this one.
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ChenbaoMainActivity.class, started).setup().get();
	}

	private static Intent tapChannel(ChenbaoMainActivity chenbao, int position) {
		// Only the ScrollLayout's first child, the first page, is used. Positions are counted
		// within that page.
		GridView page = (GridView) ((ScrollLayout) chenbao.findViewById(R.id.scrolllayout_main_chenbao)).getChildAt(0);
		// The clicked view, position and id all match, as a real tap on that cell would give.
		page.performItemClick(page.getChildAt(position), position, position);
		return shadowOf(chenbao).getNextStartedActivity();
	}

	/** A finger drawn across the view in 100 ms. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// Under Robolectric uptimeMillis reads the shadow clock. The events are stamped t, t+20 …
		// t+80 and t+100, so the whole stroke takes 100 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Four moves at quarter steps. For example, from x 470 to 10 the moves land at 355, 240,
		// 125 and 10, so the last move already reaches the end point.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void chenbaoChannelFromServerThenCache() {
		ChenbaoMainActivity chenbao = openChenbao();
		ScrollLayout pages = (ScrollLayout) chenbao.findViewById(R.id.scrolllayout_main_chenbao);
		RelativeLayout dots = (RelativeLayout) chenbao.findViewById(R.id.relativelayout_main_chenbao_page_indicator);
		// Three pages, one indicator dot per page and six channels on each page: 18 channels in
		// all.
		assertEquals(3, pages.getChildCount());
		assertEquals(3, dots.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(6, ((GridView) pages.getChildAt(i)).getAdapter().getCount());
		}
		// A swipe to the left snaps to page 2, and its dot lights.
		drag(pages, pages.getWidth() - 10, 100, 10, 100);
		// The shadow clock moves 3 s ahead so the snap animation has finished. computeScroll then
		// applies its final offset instead of a mid-animation one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		pages.computeScroll();
		// A scroll of exactly one page width means the second page (index 1) is showing.
		assertEquals(pages.getWidth(), pages.getScrollX());
		// getCreatedFromResId tells which drawable resource each dot was loaded from: yellow for
		// the current page, white for the others.
		assertEquals(R.drawable.bg_yellow_point, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bg_white_point, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// A drag cancelled partway (a parent takes the gesture) settles back on page 2.
		long t = SystemClock.uptimeMillis();
		// The finger moves left from 300 to 200 in 25 px steps and ends with ACTION_CANCEL, not
		// ACTION_UP.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int i = 1; i <= 4; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 300 - 25 * i, 100, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 200, 100, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		pages.computeScroll();
		// The offset is still one page width, so a cancelled drag leaves the current page in
		// place.
		assertEquals(pages.getWidth(), pages.getScrollX());

		// 时事 from the server: the channel's own items, newest first; the newest id is the next refresh's cursor.
		Intent started = tapChannel(chenbao, 1);
		assertEquals(ListChenbaoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("时事", started.getStringExtra("intent_chenbao_catalog"));
		ListChenbaoActivity channel = Robolectric.buildActivity(ListChenbaoActivity.class, started).setup().get();
		ListAdapter rows = rowsOf(channel);
		assertEquals(2, rows.getCount());
		StatusGroup newest = (StatusGroup) rows.getItem(0);
		assertEquals("多地出台新政，鼓励年轻人返乡创业。", newest.main.text);
		assertEquals("新修订的交通法规今日起正式实施。", ((StatusGroup) rows.getItem(1)).main.text);
		// The channel list in app.account.chenbao.items is indexed like the tapped position. Its
		// sinceId holds the newest row's id as a string.
		assertEquals(String.valueOf(newest.main.id), ((Channel) app.account.chenbao.items.get(1)).sinceId);
		// Finishing the first screen makes the reopen below a separate activity built from the
		// same intent.
		channel.finish();

		// Reopened the same day: the cached page, and the server has nothing newer.
		ListChenbaoActivity reopened = Robolectric.buildActivity(ListChenbaoActivity.class, started).setup().get();
		TextView banner = (TextView) reopened.findViewById(R.id.textView_show_refresh_result);
		rows = rowsOf(reopened);
		// The refresh banner's text changes to weibo_no_data only after the server call returns.
		// Until then only the cached rows are on screen.
		waitFor("nothing newer", () -> reopened.getString(R.string.weibo_no_data).equals(banner.getText().toString()));
		assertEquals(2, rows.getCount());
		assertEquals(newest.main.id, ((StatusGroup) rows.getItem(0)).main.id);
	}

	/** Whether the words in the row's body open the related view, as the plain text around its links must. */
	private static boolean opensRelated(ListChenbaoActivity channel, int row, String words) {
		// The row is rendered fresh through getView with no convertView, so its text carries the
		// spans the adapter builds.
		ListView list = (ListView) channel.findViewById(R.id.listview_list);
		TextView body = (TextView) rowsOf(channel).getView(row, null, list).findViewById(R.id.textview_list_item_obdavio_main_body);
		// words must occur in the body. The check looks only at its first character, at index at.
		int at = body.getText().toString().indexOf(words);
		return ((Spanned) body.getText()).getSpans(at, at + 1, TweetRelateSpan.class).length > 0;
	}

	@Test
	public void chenbaoTextAroundLinksOpensRelated() throws Exception {
		// The login response's result object holds the token and secret. The editor signs in
		// directly at the service, outside any screen.
		JsonObject editor = new JsonObject(ObdavioService.login("晨报编辑部", "123456")).getJsonObject("result");
		// getInstance configures StatusWriteApi with these credentials, so the updateStatus calls
		// below post as the editor.
		StatusWriteApi.getInstance(editor.getString("token"), editor.getString("secret"));
		String link = "<a href=\"http://news.example/a?id=1\">http://news.example/a?id=1</a>";
		// The first post has plain text after a single link. The second has text between two links
		// and text after the second.
		StatusWriteApi.updateStatus("时事一则 " + link + " 详情在此");
		StatusWriteApi.updateStatus("时事两则 " + link + " 中段 <a href=\"http://news.example/c\">http://news.example/c</a> 结尾");
		ListChenbaoActivity channel = Robolectric.buildActivity(ListChenbaoActivity.class, tapChannel(openChenbao(), 1)).setup().get();
		// The list is newest first, so row 1 is the first post and row 0 is the second.
		assertTrue(opensRelated(channel, 1, "详情在此"));
		assertTrue(opensRelated(channel, 0, "中段"));
		assertTrue(opensRelated(channel, 0, "结尾"));
	}

	private static ListAdapter rowsOf(ListChenbaoActivity channel) {
		ListView list = (ListView) channel.findViewById(R.id.listview_list);
		// The channel's list stays hidden until its rows have loaded, so visibility serves as the
		// load signal.
		waitFor("channel rows", () -> list.getVisibility() == View.VISIBLE);
		// The list's adapter wraps the row adapter with a header and footer. Only the wrapped one
		// indexes rows from 0.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void trendStatuses() {
		ChenbaoMainActivity chenbao = openChenbao();
		// Position 0 on the first page opens the trends list, not a channel timeline.
		Intent started = tapChannel(chenbao, 0);
		assertEquals(ListTrendsListActivity.class.getName(), started.getComponent().getClassName());
		ListTrendsListActivity trends = Robolectric.buildActivity(ListTrendsListActivity.class, started).setup().get();
		ListView list = (ListView) trends.findViewById(R.id.listview_list_trend);
		waitFor("trends", () -> list.getAdapter().getCount() > 0);
		// The last day's topics, most used first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("春运回家", ((Trend) list.getAdapter().getItem(0)).getName());
		assertEquals("高考加油", ((Trend) list.getAdapter().getItem(1)).getName());

		// Scrolling stops at the last row: the list loads again and does not repeat.
		int[] changes = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// The drag starts halfway down the first row and moves the finger 150 px down.
		float y = list.getChildAt(0).getBottom() / 2f;
		drag(list, 100, y, 100, y + 150);
		waitFor("trends again", () -> changes[0] > 0);
		// After the reload the count is still 2, so the reloaded trends replace the rows rather
		// than being appended to them.
		assertEquals(2, list.getAdapter().getCount());

		// A trend opens its statuses.
		list.performItemClick(list.getChildAt(0), 0, 0);
		started = shadowOf(trends).getNextStartedActivity();
		// The chosen trend's name travels to ListTrendActivity in intent_trend_catalog.
		assertEquals("春运回家", started.getStringExtra("intent_trend_catalog"));
		ListTrendActivity trend = Robolectric.buildActivity(ListTrendActivity.class, started).setup().get();
		ListView statuses = (ListView) trend.findViewById(R.id.listview_trends_list);
		waitFor("statuses of the trend", () -> statuses.getAdapter().getCount() > 0);
		assertEquals(4, statuses.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			// All four statuses carry the trend's hashtag, #春运回家#, in their text.
			assertTrue(((StatusGroup) statuses.getAdapter().getItem(i)).main.text.contains("#春运回家#"));
		}
	}
}
