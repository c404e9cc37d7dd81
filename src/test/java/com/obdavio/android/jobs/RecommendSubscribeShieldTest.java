/*
 * Exercises the 推荐 recommendations, the 订阅 keyword subscriptions and the shield keywords. Each
 * screen is compared with what the test server and the local store hold. startMain starts the main
 * screen and waits for the signed-in or the anonymous state. tapMain clicks a labelled cell of the
 * main grid and returns the intent that click started, and each target screen is then built from
 * that intent. Server state is read back through serverKeywords using the app's own tokens, local
 * state through stored, and keyword dialogs are filled and confirmed with confirm.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.SubscriptionList;
import com.obdavio.android.model.Label;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.ui.GridSubActivity;
import com.obdavio.android.ui.ListRecommendActivity;
import com.obdavio.android.ui.ListSubscribeActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.ShieldActivity;
import com.obdavio.android.ui.TweetRelateActivity;
import com.obdavio.android.ui.UserInfoMineActivity;
import com.obdavio.android.widget.ScrollLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J31 推荐, J32 订阅 and J33 shield keywords, from the main grid and my profile. */
public class RecommendSubscribeShieldTest extends AppTestBase {

	/**
	 * main is set by startMain. tapMain, stored and the looper idles all use it, so every test
	 * calls startMain before them.
	 */
	private MainActivity main;

	private void startMain(boolean loggedIn) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View write = main.findViewById(R.id.imageview_main_toolbar_right_write_weibo);
		// The anonymous start is recognised by the account's userName being the literal sys_name.
		// The signed-in start is recognised by the write button becoming visible.
		waitFor("main screen", () -> loggedIn ? write.getVisibility() == View.VISIBLE : "sys_name".equals(app.account.userName));
	}

	private Intent tapMain(String label) {
		GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
		for (int i = 0; i < grid.getCount(); i++) {
			// Every cell with a matching label is clicked with a null view. The returned intent is
			// the latest one started, and it is null if no label matched.
			if (label.equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		return shadowOf(main).getNextStartedActivity();
	}

	private static ListAdapter rows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		waitFor("rows", () -> list.getVisibility() == View.VISIBLE);
		// The list turns visible only once it has loaded. Unwrapping the HeaderViewListAdapter
		// leaves header and footer rows out of the counts.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The keywords of this type the server keeps for the signed-in account. */
	private String serverKeywords(String type) {
		// getInstance sets the service's tokens before the call. A JsonException becomes an
		// AssertionError, so a bad reply fails the test.
		ObdavioService.getInstance(app.account.accessToken, app.account.tokenSecret);
		try {
			return new JsonObject(ObdavioService.getSubscriptions(app.account.userName, type)).getJsonArray("result").toString();
		} catch (JsonException e) {
			throw new AssertionError(e);
		}
	}

	private static void confirm(String input) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void recommendGroupsCacheAndLike() {
		login("林小雨", "123456");
		startMain(true);
		Intent opened = tapMain("推荐");
		ListRecommendActivity recommend = Robolectric.buildActivity(ListRecommendActivity.class, opened).setup().get();
		ListAdapter groups = rows(recommend, R.id.listview_list_recommend_all);
		// Others' statuses that were liked, commented on or forwarded, newest first; 林小雨's own are left out.
		assertEquals(6, groups.getCount());
		assertEquals("#高考加油# 祝所有考生金榜题名！", ((StatusGroup) groups.getItem(0)).main.text);
		StatusGroup last = (StatusGroup) groups.getItem(5);
		assertEquals("广州的早茶，虾饺和叉烧包是标配。@林小雨 下次一起来！", last.main.text);
		// The oldest group carries exactly one related tweet.
		assertEquals(1, last.related.size());

		// A row opens the detail with its related tweets; a like there counts on the server.
		ListView list = (ListView) recommend.findViewById(R.id.listview_list_recommend_all);
		// The first data row's position follows the header rows.
		int first = list.getHeaderViewsCount();
		list.performItemClick(null, first, first);
		Intent started = shadowOf(recommend).getNextStartedActivity();
		assertEquals(TweetRelateActivity.class.getName(), started.getComponent().getClassName());
		TweetRelateActivity detail = Robolectric.buildActivity(TweetRelateActivity.class, started).setup().get();
		long id = ((StatusGroup) groups.getItem(0)).main.id;
		detail.findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_like).performClick();
		// Polls the server's like counts for this id until the reply contains [6,1].
		waitFor("like on the server", () -> ObdavioService.getLikeCounts("{\"ids\":[" + id + "]}").contains("[6,1]"));
		// The screen is finished so that the reopen below builds a new instance from the same
		// intent.
		recommend.finish();

		// Reopened: the cached page, and nothing newer on the server.
		ListRecommendActivity reopened = Robolectric.buildActivity(ListRecommendActivity.class, opened).setup().get();
		TextView banner = (TextView) reopened.findViewById(R.id.textView_show_refresh_result);
		ListAdapter cached = rows(reopened, R.id.listview_list_recommend_all);
		// The banner shows weibo_no_data when the refresh finds nothing newer. The 6 cached rows
		// remain, with the liked status still first.
		waitFor("nothing newer", () -> reopened.getString(R.string.weibo_no_data).equals(banner.getText().toString()));
		assertEquals(6, cached.getCount());
		assertEquals(id, ((StatusGroup) cached.getItem(0)).main.id);
	}

	private static GridView firstPage(GridSubActivity sub) {
		// The ScrollLayout's first child is the grid of the first page.
		return (GridView) ((ScrollLayout) sub.findViewById(R.id.scrolllayout_subscribe_manager)).getChildAt(0);
	}

	private static int cellOf(GridView page, String keyword) {
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			Object item = page.getAdapter().getItem(i);
			// Only SearchRequest items are matched, so the add cell is never returned; -1 means
			// the keyword is absent.
			if (item instanceof SearchRequest && keyword.equals(((SearchRequest) item).query)) {
				return i;
			}
		}
		return -1;
	}

	/** The signed-in account's keywords in the local store. */
	private List<String> stored() {
		SubscriptionList stored = new SubscriptionList();
		ObdavioProviderDao.loadSubscribeIndex(app.account.userId, stored, main);
		List<String> keywords = new ArrayList<>();
		for (Object item : stored.items) {
			keywords.add(((SearchRequest) item).query);
		}
		return keywords;
	}

	@Test
	public void subscribeKeywords() {
		// Logged out: an empty keyword is refused, then a keyword is kept on the device.
		startMain(false);
		GridSubActivity sub = Robolectric.buildActivity(GridSubActivity.class, tapMain("订阅")).setup().get();
		GridView page = firstPage(sub);
		// A logged-out start with no keywords shows a single cell, the add cell.
		assertEquals(1, page.getAdapter().getCount());
		page.performItemClick(page.getChildAt(0), 0, 0);
		confirm("");
		shadowOf(main.getMainLooper()).idle();
		// After idling, the count is still 1: the empty keyword was refused.
		assertEquals(1, page.getAdapter().getCount());
		confirm("高考加油");
		// The new keyword takes position 0, ahead of the add cell.
		waitFor("keyword kept", () -> cellOf(page, "高考加油") == 0);
		sub.finish();

		// After login the keyword goes to the server, and the list is the account's.
		login("林小雨", "123456");
		waitFor("logged in", () -> app.account.loggedIn);
		GridSubActivity mine = Robolectric.buildActivity(GridSubActivity.class, tapMain("订阅")).setup().get();
		// Three conditions must hold together: the device keyword reached the server, a keyword
		// from the server (篮球) shows in the grid, and the device keyword is in the local store.
		waitFor("keyword sent and list fetched", () -> serverKeywords("sub").contains("高考加油")
				&& cellOf(firstPage(mine), "篮球") >= 0 && stored().contains("高考加油"));
		// once both replies are in, each keyword is stored once, and a new start lists each once
		long settled = System.currentTimeMillis() + 1000;
		waitFor("both replies", () -> System.currentTimeMillis() > settled);
		List<String> stored = stored();
		// The set and the list have the same size only if no keyword is stored twice; the list is
		// printed as the failure message.
		assertEquals(stored.toString(), new HashSet<>(stored).size(), stored.size());
		// Clearing the in-memory subscriptions makes the new screen load from the store. Its count
		// is the stored keywords plus 1 for the add cell.
		app.account.subscriptions = new SubscriptionList();
		GridView restarted = firstPage(Robolectric.buildActivity(GridSubActivity.class, tapMain("订阅")).setup().get());
		assertEquals(stored.size() + 1, restarted.getAdapter().getCount());

		// In edit mode a tapped keyword is deleted, only that one.
		mine.findViewById(R.id.imageview_subscribe_manager_edit).performClick();
		GridView cells = firstPage(mine);
		// In edit mode a click asks for confirmation of the delete, and the positive button
		// carries it out.
		cells.performItemClick(null, cellOf(cells, "篮球"), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("keyword deleted", () -> cellOf(cells, "篮球") < 0);
		String left = serverKeywords("sub");
		assertFalse(left, left.contains("篮球"));
		// Only 篮球 is gone from the server; the other three keywords remain.
		assertTrue(left, left.contains("美食") && left.contains("春运回家") && left.contains("高考加油"));

		// Out of edit mode a keyword opens its timeline.
		mine.findViewById(R.id.imageview_subscribe_manager_edit).performClick();
		int cell = cellOf(cells, "春运回家");
		cells.performItemClick(null, cell, cell);
		Intent started = shadowOf(mine).getNextStartedActivity();
		ListSubscribeActivity timeline = Robolectric.buildActivity(ListSubscribeActivity.class, started).setup().get();
		ListAdapter statuses = rows(timeline, R.id.listview_list);
		// The 春运回家 timeline holds 4 statuses, each containing the keyword.
		assertEquals(4, statuses.getCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(((StatusGroup) statuses.getItem(i)).main.text.contains("春运回家"));
		}
	}

	@Test
	public void subscribeDialogClosesOnDuplicateAfterRefusal() {
		startMain(false);
		GridView page = firstPage(Robolectric.buildActivity(GridSubActivity.class, tapMain("订阅")).setup().get());
		// On this fresh start cell 0 is the add cell.
		page.performItemClick(null, 0, 0);
		confirm("美食");
		waitFor("keyword kept", () -> cellOf(page, "美食") == 0);
		// an empty keyword is refused and the dialog stays; the keyword already kept then closes it
		page.performItemClick(null, 1, 1);
		confirm("");
		shadowOf(main.getMainLooper()).idle();
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The empty keyword leaves the dialog attached, so the second confirm fills and confirms
		// the same dialog.
		assertTrue(dialog.isAttachedToWindow());
		confirm("美食");
		shadowOf(main.getMainLooper()).idle();
		// Confirming a keyword that is already kept closes the dialog without error.
		assertFalse(dialog.isAttachedToWindow());
	}

	@Test
	public void shieldKeywords() {
		login("林小雨", "123456");
		startMain(true);
		main.findViewById(R.id.relativelayout_main_toolbar_left).performClick();
		UserInfoMineActivity mine = Robolectric.buildActivity(UserInfoMineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		mine.findViewById(R.id.textview_user_info_mine_shield).performClick();
		Intent started = shadowOf(mine).getNextStartedActivity();
		// The keyword_type extra shield tells the keyword screen which list to manage.
		assertEquals("shield", started.getStringExtra("keyword_type"));
		ShieldActivity shield = Robolectric.buildActivity(ShieldActivity.class, started).setup().get();
		ListView list = (ListView) shield.findViewById(R.id.listview_keyword_manager);
		// The adapter's count is 2 at the start, and 八卦 is at position 0.
		waitFor("shield keywords", () -> list.getAdapter().getCount() == 2);
		assertEquals("八卦", ((Label) list.getAdapter().getItem(0)).text);

		// Add: the add row's dialog.
		list.getChildAt(1).performClick();
		confirm("广告");
		waitFor("keyword added", () -> list.getAdapter().getCount() == 3);
		assertTrue(serverKeywords("shield").contains("广告"));

		// Delete: edit mode, then the row's delete.
		shield.findViewById(R.id.imageview_subscribe_manager_edit).performClick();
		// Idling applies the switch to edit mode before the row's delete view is looked up.
		shadowOf(main.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.textview_keyword_item_delete).performClick();
		waitFor("keyword deleted", () -> list.getAdapter().getCount() == 2);
		// After the delete, the server's shield list is exactly one keyword, 广告.
		assertEquals("[\"广告\"]", serverKeywords("shield"));
	}
}
