/*
 * Shows the account's subscriptions as horizontally scrolled pages, each a two-column grid of at
 * most six items, with a row of dots where the dot for the page in view turns yellow. onCreate
 * fills app.account.subscriptions from the local provider when it is empty and may start
 * background tasks. buildPages then splits the list into one SubscribeAdapter per page. Messages
 * posted to the handler rebuild every page from a new list, append a keyword to the last page, or
 * remove a keyword and pull later items back one slot. pageAdapters, the children of scrollLayout
 * and indicatorLayout, and indicatorViews are always added to and removed from together, so index
 * n in each means the same page.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.SubscribeAdapter;
import com.obdavio.android.model.SubscriptionList;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.AddKeywordTask;
import com.obdavio.android.task.SubscriptionFetchTask;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.widget.ScrollLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridSubActivity extends ScrollActivity implements
		View.OnClickListener {

	private static String TAG = "GridSubActivity";
	/**
	 * One SubscribeAdapter per page, in screen order; page n's grid is child n of scrollLayout and
	 * its dot is indicatorViews n.
	 */
	private List pageAdapters = new ArrayList();
	/**
	 * Dot ImageViews in page order, recolored by index in onScrolled.
	 */
	private List indicatorViews = new ArrayList();
	private ScrollLayout scrollLayout;
	private RelativeLayout indicatorLayout;
	private ImageView backButton;
	private CheckBox editCheckBox;
	/**
	 * Holds the shared account whose subscriptions list feeds every page and is changed in place
	 * by the message cases.
	 */
	private ObdavioApplication app;

	/**
	 * 根据SubscriptionList构建页面
	 * 
	 * @param subscribes
	 */
	private void buildPages(SubscriptionList subscribes) {
		// Copies items into chunks of six; each full chunk becomes a page adapter and a fresh list
		// is started. For example, 13 items give pages of 6, 6 and 1.
		SubscriptionList page = new SubscriptionList();
		int count = subscribes.items.size();
		int counter = 0;
		for (int i = 0; i < count; i++) {
			page.items.add(subscribes.items.get(i));
			counter++;
			if (counter == 6) {// 每6个 加入到一个page中
				pageAdapters.add(new SubscribeAdapter(this, handler,
						page));
				page = new SubscriptionList();
				counter = 0;
			}
		}

		// When the item count is a multiple of six, counter ends at zero and an empty page is
		// added. That way the last page always has room for case 51 to append to: 12 items give
		// pages of 6, 6 and 0, and no items give a single empty page.
		if (counter > 0) {// 剩下的话
			pageAdapters.add(new SubscribeAdapter(this, handler, page));
		} else if (count % 6 == 0) {
			pageAdapters.add(new SubscribeAdapter(this, handler,
					new SubscriptionList()));
		}

		// From here count is the number of pages, not of items.
		count = pageAdapters.size();
		// Each grid fills one screen of the scroll layout.
		AbsListView.LayoutParams pageParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		// One full-screen GridView per page, added in pageAdapters order; two columns make six
		// items three rows, and the adapter also takes the item clicks.
		for (int index = 0; index < count; index++) {
			GridView pageGrid = new GridView(this);
			pageGrid.setGravity(Gravity.CENTER);
			pageGrid.setPadding(32, 10, 10, 0);
			pageGrid.setVerticalSpacing(10);
			pageGrid.setHorizontalSpacing(10);
			pageGrid.setLayoutParams(pageParam);
			pageGrid.setNumColumns(2);
			SubscribeAdapter adapter = (SubscribeAdapter) pageAdapters
					.get(index);
			pageGrid.setAdapter(adapter);
			pageGrid.setOnItemClickListener(adapter);
			scrollLayout.addView(pageGrid);
		}

		// The first dot starts yellow with default placement, and each later dot starts white with
		// a 10 pixel left margin; onScrolled recolors them as the layout scrolls.
		for (int index = 0; index < count; index++) {
			ImageView indicator = new ImageView(this);
			// Page n gets id n + 12, and each point after the first is placed right of the
			// previous id. Case 51 continues the same numbering.
			indicator.setId(index + 12);
			if (index == 0) {
				indicator.setImageResource(R.drawable.bg_yellow_point);
				indicatorLayout.addView(indicator);
			} else {
				indicator.setImageResource(R.drawable.bg_white_point);
				RelativeLayout.LayoutParams indicParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				indicParam.addRule(RelativeLayout.RIGHT_OF, index + 12 - 1);
				indicParam.setMargins(10, 0, 0, 0);
				indicatorLayout.addView(indicator, indicParam);
			}
			indicatorViews.add(indicator);
		}
	}

	/**
	 * Every page adapter is notified, because case 53 may move items between several adapters at
	 * once.
	 */
	private void refreshPages() {
		for (Iterator iterator = pageAdapters.iterator(); iterator.hasNext();) {
			SubscribeAdapter adapter = (SubscribeAdapter) iterator.next();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onScrolled(int screenWidth, int scrolledHorizontal,
			int currentScreen) {

		// A dot is yellow when scrolledHorizontal lies strictly within half a screen of its page's
		// left edge. With screenWidth 480 and 500 scrolled, page 1's range (240, 720) holds it,
		// and page 0's range (-240, 240) does not.
		int count = pageAdapters.size();
		for (int index = 0; index < count; index++) {
			if ((scrolledHorizontal > screenWidth * index - screenWidth / 2)
					&& (scrolledHorizontal < screenWidth * index + screenWidth
							/ 2)) {
				((ImageView) indicatorViews.get(index))
						.setImageResource(R.drawable.bg_yellow_point);
			} else {
				((ImageView) indicatorViews.get(index))
						.setImageResource(R.drawable.bg_white_point);
			}

		}
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {

		default:
			break;
		case 3:
			Toast.makeText(this, "您还未添加任何订阅,请点击 添加按钮", Toast.LENGTH_SHORT)
					.show();
			break;
		// msg.obj becomes the account's whole list. All views and both lists are cleared first, so
		// buildPages rebuilds from zero pages and the lists stay aligned.
		case 50:
			app.account.subscriptions = (SubscriptionList) msg.obj;

			scrollLayout.removeAllViews();
			indicatorLayout.removeAllViews();
			pageAdapters.clear();
			indicatorViews.clear();

			buildPages(app.account.subscriptions);
			break;
		case 49:
			Toast.makeText(this, "获取订阅失败", Toast.LENGTH_SHORT).show();
			break;
		case 51: {
			// A keyword the list already holds (the server's list came first) is not listed again.
			for (int i = 0; i < app.account.subscriptions.items.size(); i++) {
				if (((SearchRequest) app.account.subscriptions.items.get(i)).query.equals(msg.obj)) {
					return;
				}
			}
			// The keyword goes to the last page, which buildPages and the step below leave with
			// fewer than six items.
			SubscribeAdapter adapter = (SubscribeAdapter) pageAdapters
					.get(pageAdapters.size() - 1);
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.query = (String) msg.obj;
			// The keyword is added to the shared list as well as to the adapter, so the list index
			// still matches the page position that case 53 computes.
			app.account.subscriptions.items.add(searchRequest);

			// Without a signed-in user, the subscription is stored under the shared "sys_name" owner.
			String name = app.account.loggedIn ? app.account.userId : null;
			if (name == null)
				name = "sys_name";
			// Not between the delete and the writes of a fetch that replaces the stored list.
			synchronized (app.account) {
				// Deleting before inserting means a stored row for this query that is already
				// there is replaced rather than added a second time.
				ObdavioProviderDao.deleteSubscribeIndex(name, this, searchRequest.query);
				ObdavioProviderDao.insertSubscribeIndex(name, searchRequest, this);
			}

			adapter.addSubscription((String) msg.obj);
			// Once the last page reaches six, an empty page with its grid and white dot is
			// appended, so the next keyword has somewhere to go.
			if (adapter.subscriptionCount() >= 6) {
				SubscribeAdapter nextAdapter = new SubscribeAdapter(this,
						handler, new SubscriptionList());
				pageAdapters.add(nextAdapter);

				int screenCount = pageAdapters.size();
				AbsListView.LayoutParams pageParam = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				GridView pageGrid = new GridView(this);
				pageGrid.setGravity(Gravity.CENTER);
				pageGrid.setPadding(32, 10, 10, 0);
				pageGrid.setVerticalSpacing(10);
				pageGrid.setHorizontalSpacing(10);
				pageGrid.setLayoutParams(pageParam);
				pageGrid.setNumColumns(2);
				pageGrid.setAdapter(nextAdapter);
				pageGrid.setOnItemClickListener(nextAdapter);
				scrollLayout.addView(pageGrid);

				ImageView indicator = new ImageView(this);
				// screenCount already counts the new page, so the numbering matches buildPages.
				// With two pages before, screenCount is 3, the dot gets id 14 and sits right of id
				// 13.
				indicator.setId(screenCount + 12 - 1);
				indicator.setImageResource(R.drawable.bg_white_point);
				RelativeLayout.LayoutParams indicParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				indicParam.addRule(RelativeLayout.RIGHT_OF, screenCount + 12 - 2);
				indicParam.setMargins(10, 0, 0, 0);
				indicatorLayout.addView(indicator, indicParam);
				indicatorViews.add(indicator);
			}
			refreshPages();
			Toast.makeText(this, "添加订阅成功", Toast.LENGTH_SHORT).show();
		}
			break;
		case 52:
			Toast.makeText(this, "添加订阅失败", Toast.LENGTH_SHORT).show();
			break;
		case 53:
			// The query comes from the message's Bundle, not from msg.obj as in case 51.
			String query = (String) msg.getData().get(
					"bundle_rec_catalog_subscribe");

			// Only the first subscription with this query is removed. Without a signed-in user the
			// "sys_name" owner is used.
			for (int i = 0; i < app.account.subscriptions.items.size(); i++) {
				if (((SearchRequest) app.account.subscriptions.items.get(i)).query
						.equals(query)) {
					String userId = app.account.loggedIn ? app.account.userId : null;
					// An empty userId is treated like a missing one and falls to the "sys_name"
					// owner.
					if (userId != null && !"".equals(userId)) {
						ObdavioProviderDao.deleteSubscribeIndex(
								userId, this, query);
						ObdavioProviderDao.deleteSubscribe(userId,
								query, this);
					} else {
						ObdavioProviderDao.deleteSubscribe("sys_name", query,
								this);
						ObdavioProviderDao.deleteSubscribeIndex(
								"sys_name", this, query);
					}

					int pageCount = pageAdapters.size();

					// The page follows from the list index, since pages hold the list in order six
					// at a time: index 7 is on page 2, which is adapter index 1.
					int itemPage = i / 6 + 1;
					SubscribeAdapter affectedPageAdapter = (SubscribeAdapter) pageAdapters
							.get(itemPage - 1);
					affectedPageAdapter.removeSubscription(query);

					// When the removed item was not on the last page, each later page gives its
					// first item to the page before it, so every page but the last stays full.
					// With 13 items, removing index 2 leaves pages of 6, 6 and 0.
					if (itemPage != pageCount) {
						// Shift the first item of each following page one page back.
						for (int j = itemPage + 1; j <= pageAdapters
								.size(); j++) {
							SubscribeAdapter nextPageAdapter = (SubscribeAdapter) pageAdapters
									.get(j - 1);

							if (nextPageAdapter.subscriptionCount() > 0) {
								SearchRequest firstSubscription = (SearchRequest) nextPageAdapter
										.getItem(0);
								affectedPageAdapter
										.addSubscription(firstSubscription.query);
								nextPageAdapter
										.removeSubscription(firstSubscription.query);
							}

							affectedPageAdapter = nextPageAdapter;

						}

						// The size is still the count before removal. A multiple of six here means
						// the layout had a trailing empty page, which is now surplus: 12 items in
						// pages 6, 6, 0 become 11 in pages 6 and 5. With 13 items the emptied
						// third page stays, as buildPages would give for 12.
						if (app.account.subscriptions.items.size() % 6 == 0) { // Delete the last page.
							pageAdapters.remove(pageCount - 1);
							scrollLayout.removeViewAt(pageCount - 1);
							indicatorLayout.removeViewAt(pageCount - 1);
							indicatorViews.remove(pageCount - 1);
						}
					}

					// Removed last, so index i and the size check above both refer to the list
					// before removal.
					app.account.subscriptions.items.remove(i);
					break;
				}
			}

			refreshPages();
			Toast.makeText(this, "删除订阅成功", Toast.LENGTH_SHORT).show();
			break;
		case 54:
			Toast.makeText(this, "删除订阅失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_manager);

		app = (ObdavioApplication) getApplication();
		scrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout_subscribe_manager);
		indicatorLayout = (RelativeLayout) findViewById(R.id.relativelayout_subscribe_manager_indicator);
		backButton = (ImageView) findViewById(R.id.imageview_subscribe_manager_back);
		editCheckBox = (CheckBox) findViewById(R.id.imageview_subscribe_manager_edit);

		// The provider is read only when the shared list is empty; otherwise the list already held
		// in memory is shown as it is.
		if (app.account.subscriptions.items.size() <= 0) {
			if (app.account.loggedIn) {
				ObdavioProviderDao.loadSubscribeIndex(app.account.userId,
						app.account.subscriptions, this);
				// Each anonymous ("sys_name") subscription whose query the user's list lacks is
				// sent through AddKeywordTask on its own thread when the network is up; otherwise
				// message 72 is posted instead.
				if (app.account.needSyncLocal) {
					SubscriptionList anonymousSubscriptions = new SubscriptionList();
					ObdavioProviderDao.loadSubscribeIndex("sys_name",
							anonymousSubscriptions, this);
					for (int i = 0; i < anonymousSubscriptions.items.size(); i++) {
						SearchRequest anonymousItem = (SearchRequest) anonymousSubscriptions.items
								.get(i);
						boolean found = false;

						for (int j = 0; j < app.account.subscriptions.items.size(); j++) {
							SearchRequest userItem = (SearchRequest) app.account.subscriptions.items
									.get(j);
							if (anonymousItem.query
									.equals(userItem.query)) {
								found = true;
								break;
							}
						}

						if (!found)
							if (AppUtils.isNetworkAvailable(this)) {
								new Thread(new AddKeywordTask(this, handler,
										"sub", anonymousItem.query)).start();
							} else {
								Message message = new Message();
								message.what = 72;
								handler.sendMessage(message);
							}
					}

				}

				// If nothing was stored locally, a SubscriptionFetchTask thread is started. Until
				// a message arrives, the pages built below come from whatever the list holds at
				// that point.
				if (app.account.subscriptions.items.size() <= 0) {
					new Thread(new SubscriptionFetchTask(this, handler, "sub"))
							.start();
				}
			} else {
				ObdavioProviderDao.loadSubscribeIndex("sys_name",
						app.account.subscriptions, this);
			}

		}

		// Runs right away on the current list, without waiting for any task started above.
		buildPages(app.account.subscriptions);
		backButton.setOnClickListener(this);
		editCheckBox.setOnClickListener(this);

		StatisticsReporter.logRequest("dingyue");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.imageview_subscribe_manager_back:
			finish();
			break;
		case R.id.imageview_subscribe_manager_edit:
			// Each page adapter switches its own edit mode, so all pages change together.
			for (Iterator iterator = pageAdapters.iterator(); iterator
					.hasNext();) {
				SubscribeAdapter adapter = (SubscribeAdapter) iterator.next();
				adapter.toggleEditMode();
			}
			break;

		}
	}

	@Override
	public void finish() {
		// Pairs with logRequest in onCreate.
		StatisticsReporter.logRequestBack("dingyue");
		super.finish();
	}

}
