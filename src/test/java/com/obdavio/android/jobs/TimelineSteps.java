package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.adapter.TweetListAdapter;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.ui.ListWeiboActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.WeiboTweetActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Steps the timeline, writing and picture job tests share: 林小雨 signed in, the home timeline open. */
abstract class TimelineSteps extends AppTestBase {
	/** The footer of both detail screens. */
	static final int COMMENTS = R.id.relativelayout_list_item_obdavio_detail_footer_left_comment,
			FORWARDS = R.id.relativelayout_list_item_obdavio_detail_footer_left_forward,
			FAVOURITE = R.id.imageview_list_item_obdavio_detail_footer_left_favorite,
			LIKE = R.id.imageview_list_item_obdavio_detail_footer_left_like,
			HIDE = R.id.imageview_list_item_obdavio_detail_footer_left_dislike,
			COMMENT_NUM = R.id.textview_list_item_obdavio_detail_footer_left_comment_num,
			FORWARD_NUM = R.id.textview_list_item_obdavio_detail_footer_left_forward_num,
			LIKE_NUM = R.id.textview_list_item_obdavio_detail_footer_left_like_num;
	MainActivity main;
	ListWeiboActivity weibo;
	ListView list;
	/** The intent of the last detail opened from the timeline, and of the last screen opened for a result. */
	Intent detail, asked;

	/** Signs in and starts the main screen, which takes the stored user up (grid lit, write button shown). */
	MainActivity openMain() {
		login("林小雨", "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("logged-in main screen",
				() -> main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility() == View.VISIBLE);
		return main;
	}

	/** Taps 微博 on the main grid and waits for the first page of the home timeline. */
	ListWeiboActivity openTimeline() {
		openMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
		for (int i = 0; i < grid.getCount(); i++) {
			if ("微博".equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		weibo = follow(main, ListWeiboActivity.class);
		list = (ListView) weibo.findViewById(R.id.listview_list);
		waitFor("first page", () -> list.getVisibility() == View.VISIBLE);
		return weibo;
	}

	TweetListAdapter rows() {
		return (TweetListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	StatusGroup row(int i) {
		return (StatusGroup) rows().getItem(i);
	}

	int rowOf(String words) {
		for (int i = 0; i < rows().getCount(); i++) {
			if (row(i).main.text.contains(words)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + words);
	}

	/** Taps the timeline row whose text holds the words and opens the detail it asks for. */
	WeiboTweetActivity openDetail(String words) {
		int i = rowOf(words);
		list.performItemClick(null, i + list.getHeaderViewsCount(), i);
		WeiboTweetActivity tweet = openForResult(weibo, WeiboTweetActivity.class);
		detail = asked;
		return tweet;
	}

	/** The id of the tweet the last detail shows. */
	long detailId() {
		return ((StatusGroup) detail.getSerializableExtra("intent_tweet")).main.id;
	}

	/** Starts the screen the last one started, as Android does. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Starts the screen the last one started for a result; its intent is kept in asked. */
	<T extends Activity> T openForResult(Activity from, Class<T> type) {
		asked = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(type, asked).setup().get();
	}

	/** Hands the result a finished screen set back to the screen that asked for it. */
	static void returnResult(Activity to, Intent asked, Activity from) {
		shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void assertStarted(Activity from, Class<?> type) {
		assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
