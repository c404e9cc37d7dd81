/*
 * Drives another user's profile and the follows/fans grid under Robolectric, and checks the
 * screens against accounts and statuses the tests first create on the test server through the
 * service APIs. Each test reaches its start point through mine(), which waits out the anonymous
 * first start, logs in and opens the signed-in account's own profile. From there the shared open
 * helper follows each click into the screen it starts. Asynchronous loads are polled with waitFor.
 * scrollToEnd imitates a list coming to rest at its end, so the screen's scroll listener asks for
 * the next page. The follow test checks each confirmed action twice: once in the view and once on
 * the server through FriendshipApi and UserApi.
 */
package com.obdavio.android.jobs;

import static com.obdavio.android.jobs.MyProfileListsTest.as;
import static com.obdavio.android.jobs.MyProfileListsTest.open;
import static com.obdavio.android.jobs.MyProfileListsTest.row;
import static com.obdavio.android.jobs.MyProfileListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.User;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.microblog.FriendshipApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.ui.GridFriendsActivity;
import com.obdavio.android.ui.ListMentionsActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.UserInfoMineActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WriteWeiboActivity;
import com.obdavio.android.util.SetupPrefs;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25 another user's profile and its follow actions, J26 the follows / fans grid. */
public class OtherProfileTest extends AppTestBase {

	/** A first start, 林小雨 signs in, and opens her profile from the main screen's toolbar. */
	UserInfoMineActivity mine() {
		// Building with setup() runs the activity through create, start and resume, so the main
		// screen begins its first-start work at once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Login runs only after the first start has written a non-empty sys_name to the prefs, so
		// it follows the anonymous account's setup instead of overlapping it.
		waitFor("anonymous account", () -> !SetupPrefs.getInstance(main).getString("sys_name", "").isEmpty());
		login("林小雨", "123456");
		// The write button turning visible is taken as the sign that the main screen has switched
		// to the signed-in state; the toolbar is tapped only after that.
		waitFor("logged-in main screen", () -> main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility() == View.VISIBLE);
		return open(main, main.findViewById(R.id.relativelayout_main_toolbar_left), UserInfoMineActivity.class);
	}

	/** Scrolling stops on the last row or cell. */
	static void scrollToEnd(AbsListView.OnScrollListener screen, AbsListView list) {
		// n is the adapter's count, so a header-wrapped list counts its header and footer rows
		// too; with 20 rows the call is onScroll(list, 0, 20, 20), every item visible, followed by
		// an idle state.
		int n = list.getAdapter().getCount();
		screen.onScroll(list, 0, n, n);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static boolean shown(UserInfoOtherActivity p, int id) {
		return p.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void otherUsersProfile() throws Exception {
		// Seventeen statuses are posted under the account given to as; together with that
		// account's existing statuses the profile must fill a first page of 20 and gain exactly
		// one row on the next.
		as("王晓梅");
		for (int i = 1; i <= 17; i++) {
			StatusWriteApi.updateStatus("今天吃了第" + i + "家店");
		}
		UserInfoMineActivity mine = mine();
		ListMentionsActivity at = open(mine, mine.findViewById(R.id.textview_user_info_mine_at), ListMentionsActivity.class);
		ListView mentions = (ListView) at.findViewById(R.id.listview_list);
		waitFor("mentions", () -> rows(mentions).getCount() > 0);
		// The avatar of the first mention row opens its author's profile; the title check further
		// down shows that author is the account that posted above.
		UserInfoOtherActivity other = open(at, row(mentions, 0).findViewById(R.id.imageview_list_item_logo), UserInfoOtherActivity.class);
		ListView tweets = (ListView) other.findViewById(R.id.listview_user_info_other);
		// Both conditions are needed: the normal follow mark comes from the profile load and the
		// 20 rows from the timeline load, and these finish independently.
		waitFor("profile and tweets", () -> shown(other, R.id.imageview_user_info_other_normal) && rows(tweets).getCount() == 20);
		scrollToEnd(other, tweets);
		waitFor("older tweets", () -> rows(tweets).getCount() == 21);
		// Collecting the ids in a set shows the second page added one older status and repeated
		// none of the first 20.
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < 21; i++) {
			ids.add(((StatusGroup) rows(tweets).getItem(i)).main.id);
		}
		assertEquals(21, ids.size());
		assertEquals("王晓梅", ((TextView) other.findViewById(R.id.textview_user_info_other_title)).getText().toString());
		// Only the normal mark, waited on above, is expected; neither the vip nor the ignore mark
		// may show for this followed account.
		assertFalse(shown(other, R.id.imageview_user_info_other_vip) || shown(other, R.id.imageview_user_info_other_ignore));
		assertEquals("3", ((TextView) other.findViewById(R.id.textview_user_info_other_listen_count)).getText().toString());
		assertEquals("2", ((TextView) other.findViewById(R.id.textview_user_info_other_fans_count)).getText().toString());
		// The total is built from the row count, so after paging it must read 共21条微博.
		assertEquals("共" + rows(tweets).getCount() + "条微博", ((TextView) other.findViewById(R.id.textview_user_info_other_total)).getText().toString());
		// Statuses by another user get no delete button; the first row's button is gone rather
		// than just hidden.
		assertEquals(View.GONE, row(tweets, 0).findViewById(R.id.imageview_list_item_my_weibo_del).getVisibility());

		WriteWeiboActivity write = open(other, other.findViewById(R.id.textview_user_info_other_at), WriteWeiboActivity.class);
		// The @ button prefills the editor with the owner's name followed by one space, ready for
		// typing.
		assertEquals("@王晓梅 ", ((EditText) write.findViewById(R.id.edittext_write_weibo_edit)).getText().toString());

		GridFriendsActivity fans = open(other, other.findViewById(R.id.linearlayout_user_info_other_fans), GridFriendsActivity.class);
		// The grid's title uses fans_other here, while the second test expects fans_mine on the
		// signed-in account's own grid.
		assertEquals(fans.getString(R.string.fans_other), ((TextView) fans.findViewById(R.id.textview_write_weibo_title)).getText().toString());
		GridView grid = (GridView) fans.findViewById(R.id.gridview_fins_mine);
		waitFor("fans of 王晓梅", () -> grid.getAdapter().getCount() == 2);
		// getView with a null convertView builds a fresh cell, which is clicked; the profile that
		// opens must belong to the user at position 0.
		UserInfoOtherActivity fan = open(fans, grid.getAdapter().getView(0, null, grid), UserInfoOtherActivity.class);
		assertEquals(((User) grid.getAdapter().getItem(0)).screenName,
				((TextView) fan.findViewById(R.id.textview_user_info_other_title)).getText().toString());
	}

	@Test
	public void followsAndFansPagedByCursor() throws Exception {
		// The value as returns names the account that each new account follows below.
		String me = as("林小雨");
		for (int i = 1; i <= 16; i++) {
			// Each of the 16 new accounts logs in, and its result token and secret switch
			// FriendshipApi to that account before it follows.
			JsonObject r = new JsonObject(ObdavioService.login("新粉丝" + i, "123456")).getJsonObject("result");
			FriendshipApi.getInstance(r.getString("token"), r.getString("secret"));
			FriendshipApi.createFriendship(me);
		}
		UserInfoMineActivity mine = mine();
		GridFriendsActivity fans = open(mine, mine.findViewById(R.id.linearlayout_user_info_mine_fans), GridFriendsActivity.class);
		assertEquals(fans.getString(R.string.fans_mine), ((TextView) fans.findViewById(R.id.textview_write_weibo_title)).getText().toString());
		GridView grid = (GridView) fans.findViewById(R.id.gridview_fins_mine);
		// The first page holds 15 cells and scrolling brings 19: the 16 new fans plus the 3 the
		// third test also finds.
		waitFor("first page", () -> grid.getAdapter().getCount() == 15);
		scrollToEnd(fans, grid);
		waitFor("second page", () -> grid.getAdapter().getCount() == 19);
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < 19; i++) {
			ids.add(((User) grid.getAdapter().getItem(i)).id);
		}
		// Nineteen distinct ids show the cursor-based second page repeated none of the first 15.
		assertEquals(19, ids.size());

		GridFriendsActivity follows = open(mine, mine.findViewById(R.id.linearlayout_user_info_mine_listen), GridFriendsActivity.class);
		GridView grid2 = (GridView) follows.findViewById(R.id.gridview_fins_mine);
		// The signed-in account follows 3 users, so position 2 is the last cell; its profile must
		// carry that user's name.
		waitFor("follows", () -> grid2.getAdapter().getCount() == 3);
		UserInfoOtherActivity other = open(follows, grid2.getAdapter().getView(2, null, grid2), UserInfoOtherActivity.class);
		assertEquals(((User) grid2.getAdapter().getItem(2)).screenName,
				((TextView) other.findViewById(R.id.textview_user_info_other_title)).getText().toString());

		// started without the types, the grid opens empty
		GridFriendsActivity bare = Robolectric.buildActivity(GridFriendsActivity.class).setup().get();
		// Without the intent extras naming the list type, nothing is loaded and the adapter stays
		// at 0.
		assertEquals(0, ((GridView) bare.findViewById(R.id.gridview_fins_mine)).getAdapter().getCount());
	}

	@Test
	public void followStateFollowsTheActions() throws Exception {
		UserInfoMineActivity mine = mine();
		GridFriendsActivity fans = open(mine, mine.findViewById(R.id.linearlayout_user_info_mine_fans), GridFriendsActivity.class);
		GridView grid = (GridView) fans.findViewById(R.id.gridview_fins_mine);
		waitFor("fans", () -> grid.getAdapter().getCount() == 3);
		// The search has no bound of its own; it relies on the account being among the 3 fans
		// waited for above.
		int zhang = 0;
		while (!"张伟".equals(((User) grid.getAdapter().getItem(zhang)).screenName)) {
			zhang++;
		}
		User target = (User) grid.getAdapter().getItem(zhang);
		UserInfoOtherActivity other = open(fans, grid.getAdapter().getView(zhang, null, grid), UserInfoOtherActivity.class);
		TextView fansCount = (TextView) other.findViewById(R.id.textview_user_info_other_fans_count);
		// Before any action the profile shows 1 fan and neither mark, meaning the signed-in
		// account does not follow this user yet.
		waitFor("profile", () -> "1".equals(fansCount.getText().toString()));
		assertFalse(shown(other, R.id.imageview_user_info_other_normal) || shown(other, R.id.imageview_user_info_other_vip));

		// Three steps in a table: the normal button follows (fans 2, normal mark), the vip button
		// makes the user a vip (fans still 2, vip mark), and the vip button again unfollows (fans
		// back to 1). A mark of 0 means the vip mark must be hidden.
		int[] buttons = { R.id.textview_user_info_other_normal, R.id.textview_user_info_other_vip, R.id.textview_user_info_other_vip };
		int[] marks = { R.id.imageview_user_info_other_normal, R.id.imageview_user_info_other_vip, 0 };
		String[] fansAfter = { "2", "2", "1" };
		for (int step = 0; step < buttons.length; step++) {
			other.findViewById(buttons[step]).performClick();
			// Each button first asks for confirmation; the action runs only once the positive
			// button is clicked.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			String count = fansAfter[step];
			int mark = marks[step];
			// The count and the mark are checked together so that a half-updated screen does not
			// pass the wait.
			waitFor("state after step " + step, () -> count.equals(fansCount.getText().toString())
					&& (mark == 0 ? !shown(other, R.id.imageview_user_info_other_vip) : shown(other, mark)));
			// FriendshipApi is switched back to the app's own account before the server is asked,
			// since the calls act as whichever tokens were set last.
			FriendshipApi.getInstance(app.account.accessToken, app.account.tokenSecret);
			JsonObject friendship = new JsonObject(FriendshipApi.showFriendship(app.account.userId, String.valueOf(target.id)));
			// Following is true on the server exactly for steps 0 and 1, where a mark is expected.
			assertEquals(mark != 0, friendship.getJsonObject("source").getBoolean("following"));
			UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);
			// Only after step 1 is the user a member of the account's vip group, both in the
			// server's list and in the app's local vipList.
			String vips = UserApi.getListMembers("-1", app.account.userId, app.account.vipGroupId);
			assertEquals(step == 1, vips.contains("\"id\":" + target.id + ","));
			assertEquals(step == 1, app.account.vipList.users.contains(target));
		}
		// After the third step the normal mark is hidden too: leaving the vip state unfollows
		// instead of falling back to a normal follow.
		assertFalse(shown(other, R.id.imageview_user_info_other_normal));
	}
}
