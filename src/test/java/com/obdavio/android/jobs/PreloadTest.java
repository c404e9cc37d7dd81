/*
 * Runs the offline preload from the preload dialog on the main screen and checks its outcome. find
 * walks the dialog's decor view for a widget by type and shown text, and tap clicks a grid channel
 * by its label. The cancel test holds the prefs' static lock while pressing 开始 and then 取消, fixing
 * the order in which the two are handled. It then checks that the dialog reaches its finished
 * state and closes on a second 取消. The other test preloads two channels, stops the server, and
 * opens one channel to show that its rows and images come from the local database and the image
 * cache.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.preload.ImagePreloader;
import com.obdavio.android.ui.ChenbaoMainActivity;
import com.obdavio.android.ui.ListChenbaoActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.util.DateFormatUtils;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.PreloadSettingDialog;
import com.obdavio.android.widget.ProgressTextBar;
import com.obdavio.android.widget.PullToRefreshListView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J37: offline preload from the main screen's preload button. */
public class PreloadTest extends AppTestBase {

	/** The first view under root that is a type's instance and, for a TextView, shows text (null: any). */
	private static <T extends View> T find(View root, Class<T> type, String text) {
		// The text is compared only after a cast to TextView, so a non-null text works only for
		// TextView types. The walk is depth-first, and the root is checked before its children.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the grid's item of that name, as its own view shows it. */
	private static void tap(GridView grid, String name) {
		// Pending main-thread work runs first, so the grid's laid-out children match its adapter.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < grid.getCount(); i++) {
			// The laid-out child is used when present; otherwise a fresh item view is built from
			// the adapter.
			View item = grid.getChildAt(i) != null ? grid.getChildAt(i) : grid.getAdapter().getView(i, null, grid);
			// Only the first two characters of the name are compared against the item's first
			// TextView. If no item matches, nothing is clicked and no error is raised.
			if (find(item, TextView.class, null).getText().toString().startsWith(name.substring(0, 2))) {
				grid.performItemClick(item, i, i);
				return;
			}
		}
	}

	@Test
	public void cancelEndsOnFinished() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog is opened only once the anonymous account has a user id.
		waitFor("anonymous account", () -> app.account.userId != null);
		main.findViewById(R.id.imageview_main_toolbar_right_preload).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		// Checking 推荐 gives the worker a channel to preload.
		find(content, CheckBox.class, "推荐").setChecked(true);
		// the worker's first step waits on the prefs' lock, so its message 33 comes after 取消's 35
		synchronized ((Object) ReflectionHelpers.getStaticField(SetupPrefs.class, "lock")) {
			find(content, TextView.class, "开始").performClick();
			find(content, TextView.class, "取消").performClick();
		}
		// The worker has ended once isPreloading is false. Idling the main looper then applies the
		// UI updates it posted before the dialog text is checked.
		waitFor("worker end", () -> !ImagePreloader.getInstance().isPreloading());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(find(content, TextView.class, "下载结束") != null);
		// with nothing running, 取消 closes the dialog
		find(content, TextView.class, "取消").performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void preloadTwoChannelsThenReadOffline() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("anonymous account", () -> app.account.userId != null);
		main.findViewById(R.id.imageview_main_toolbar_right_preload).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PreloadSettingDialog);
		View content = dialog.getWindow().getDecorView();
		tap(find(content, GridView.class, null), "科技");
		tap(find(content, GridView.class, null), "旅游");
		find(content, TextView.class, "开始").performClick();
		waitFor("preload end", () -> find(content, TextView.class, "下载结束") != null);

		// A progress bar maximum above 0 shows the preload counted work to do.
		assertTrue(find(content, ProgressTextBar.class, null).getMax() > 0);
		String today = DateFormatUtils.formatDate(new Date());
		// Status ids for the 旅游 channel are stored under the account's user id and today's
		// formatted date.
		assertTrue(ObdavioProviderDao.getChenbaoIds(app.account.userId, today, "旅游", main).size() > 0);

		// with the server gone, the channel's page comes from the cache
		server.stop();
		GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
		for (int i = 0; i < grid.getCount(); i++) {
			// The main grid's items are their labels; the 晨报 cell is clicked with a null view.
			if ("晨报".equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		ChenbaoMainActivity chenbao = Robolectric.buildActivity(ChenbaoMainActivity.class, started).setup().get();
		tap(find(chenbao.findViewById(R.id.scrolllayout_main_chenbao), GridView.class, null), "科技");
		started = shadowOf(chenbao).getNextStartedActivity();
		assertEquals(ListChenbaoActivity.class.getName(), started.getComponent().getClassName());
		ListChenbaoActivity channel = Robolectric.buildActivity(ListChenbaoActivity.class, started).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) channel.findViewById(R.id.listview_list);
		// A count above the header and footer rows means at least one cached data row is shown.
		waitFor("cached page", () -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// the page's avatars and pictures come from the image cache
		File cache = ImageLoader.getCacheDirectory();
		int pictures = 0;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof StatusGroup) {
				StatusGroup row = (StatusGroup) list.getItemAtPosition(i);
				// Each avatar must be in the cache under its URL-encoded profile URL, and each
				// thumbnail under "3" followed by its encoded URL, with a non-empty file.
				assertTrue(new File(cache, URLEncoder.encode(row.main.user.profileImages.profileUrl)).length() > 0);
				if (!row.main.pictures.hasEmptyUrl()) {
					pictures++;
					assertTrue(new File(cache, "3" + URLEncoder.encode(row.main.pictures.thumbnailUrl)).length() > 0);
				}
			}
		}
		// Rows whose pictures have an empty URL are skipped, but at least one row must have a
		// cached thumbnail.
		assertTrue(pictures > 0);
	}
}
