/*
 * Shows a pull-to-refresh list of status groups for one catalog named in the launching intent.
 * onCreate finds the catalog's Channel in app.account.chenbao and reads cached ids for the user
 * and today's date. It then wires the adapter and list callbacks and starts the first load. Each
 * load runs ChenbaoListTask on a background thread and hands it the activity's handler, and
 * handleMessage places the returned groups into the adapter according to the page flag. The
 * refreshing flag is set by onCreate and update and cleared by refresh or by stopping at the last
 * row. It decides whether a result count is shown and whether a no-data result removes the footer.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.ChenbaoAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.Channel;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.statistic.store.CategoryTags;
import com.obdavio.android.task.ChenbaoListTask;
import com.obdavio.android.util.DateFormatUtils;
import com.obdavio.android.util.ViewFader;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;
import com.obdavio.android.widget.Updatable;

import java.util.Date;
import java.util.LinkedList;

public class ListChenbaoActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, Updatable, Refreshable {
	private ObdavioApplication app;
	private PullToRefreshListView listView;
	private TextView titleView;
	private TextView refreshResultView;
	private ChenbaoAdapter adapter;
	private ImageView backButton;
	private ImageView writeButton;
	private ImageView topReturnButton;
	/**
	 * start holds the position of the last visible row and end holds the total item count, both
	 * written in onScroll.
	 */
	private Range scrollInfo = new Range();
	/**
	 * The thread of the most recent load; loadPage starts a new one only when this one is missing
	 * or finished.
	 */
	private Thread thread;
	/**
	 * An empty Channel until onCreate replaces it with the catalog's matching entry.
	 */
	private Channel channel = new Channel();
	/**
	 * Read once in onCreate and passed to every ChenbaoListTask.
	 */
	private LinkedList cachedIds;
	/**
	 * True for loads from onCreate and update; false after refresh or after scrolling stops at the
	 * last row.
	 */
	private boolean refreshing = false;
	private String catalog;

	/**
	 * A call made while a load thread is still alive is dropped, so repeated pulls during a load
	 * give one request. Flag "0" comes from onCreate and update, and flag "2" comes from refresh.
	 */
	private void loadPage(int page, String pageFlag) {
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(new ChenbaoListTask(this, handler, page,
					channel, cachedIds, pageFlag));
			thread.start();
		}
	}

	/**
	 * Sets refreshing before the load so that handleMessage reports how many groups arrived.
	 */
	@Override
	public final void update() {
		refreshing = true;
		loadPage(1, "0");
	}

	/**
	 * Runs on the handler for results and for the fade-out code. Whatever the code, it ends the
	 * refresh and load-more states and dismisses the loading dialog afterwards.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			listView.setVisibility(View.VISIBLE);
			StatusGroupList groupList = (StatusGroupList) msg.getData()
					.getSerializable("bundle_rec_content");
			String pageFlag = msg.getData().getString("bundle_rec_pageflag");

			// The page flag sent with the request picks the addGroups position. "0" (onCreate,
			// update) passes -2, "2" (refresh) passes -1, and "1" passes 0. Flags "0" and "1" also
			// jump back to the top.
			if ("0".equals(pageFlag)) {
				adapter.addGroups(-2,
						groupList.groups);
				listView.setSelection(0);
			} else if ("2".equals(pageFlag)) {
				adapter.addGroups(-1,
						groupList.groups);
			} else if ("1".equals(pageFlag)) {
				adapter.addGroups(0,
						groupList.groups);
				listView.setSelection(0);
			}

			// Only refreshing loads show the count; for example, 12 groups put the number 12 into
			// the result view, which then fades in.
			if (refreshing) {
				refreshResultView.setText("更新了 " + groupList.groups.size() + " 条数据");
				ViewFader.fadeInWithHandler(refreshResultView, handler);
			}
			break;
		// Appends at -1, like flag "2", and leaves the scroll position unchanged.
		case 1:
			listView.setVisibility(View.VISIBLE);
			StatusGroupList groupList2 = (StatusGroupList) msg.getData()
					.getSerializable("bundle_rec_content");
			adapter.addGroups(-1,
					groupList2.groups);
			break;
		// When the load was not a refresh, no data means the end of the list, so the load-more
		// footer is taken away.
		case 3:
			if (!refreshing) {
				listView.removeFooter();
			}

			refreshResultView.setText(getString(R.string.weibo_no_data));
			ViewFader.fadeInWithHandler(refreshResultView, handler);
			break;
		// Codes 4 and 23 show the same error toast.
		case 4:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		// Hides the result view that was faded in by the count or no-data branch.
		case 69:
			ViewFader.fadeOut(refreshResultView);
			break;
		}
		listView.onRefreshComplete();
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	@Override
	public final void refresh() {
		// Clears refreshing, so the result count is not shown, and the result is appended at -1.
		refreshing = false;
		loadPage(0, "2");
	}

	@Override
	public void finish() {
		// The back event carries the tag derived from the catalog name.
		StatisticsReporter.logRequestBack(CategoryTags.getTag(catalog));

		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, not requestCode. 103 removes the returned group, and 105 and 106
		// set or clear the favorite mark at the returned position, which defaults to 0.
		switch (resultCode) {
		case 103:
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeGroup(tweet);
			break;
		case 105:
			int position = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position, true);
			break;
		case 106:
			int position2 = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position2, false);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_back:
			finish();
			break;
		case R.id.imageview_list_write_weibo:
			// Writing a post requires a logged-in account; without one, the login dialog is shown.
			if (app.account.loggedIn) {
				startActivity(new Intent(this, WriteWeiboActivity.class));
			} else {
				showLoginDialog();
			}
			break;
		case R.id.imageview_list_top_return:
			listView.setSelection(0);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		listView = (PullToRefreshListView) findViewById(R.id.listview_list);
		// The list stays hidden until the first page arrives.
		listView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.textview_list_title);
		backButton = (ImageView) findViewById(R.id.imageview_list_back);
		writeButton = (ImageView) findViewById(R.id.imageview_list_write_weibo);
		topReturnButton = (ImageView) findViewById(R.id.imageview_list_top_return);
		refreshResultView = (TextView) findViewById(R.id.textView_show_refresh_result);
		app = (ObdavioApplication) getApplication();

		// Without a catalog, the activity finishes before any list wiring or loading takes place.
		catalog = getIntent().getStringExtra("intent_chenbao_catalog");
		if (catalog == null) {
			finish();
			return;
		}
		titleView.setText(catalog);
		StatisticsReporter.logRequest(CategoryTags.getTag(catalog));

		// Picks the catalog's entry by matching its name. If nothing matches, channel stays the
		// empty Channel from the field.
		for (int i = 0; i <app.account.chenbao.items.size(); i++) {
			if (catalog != null&&catalog.equals(((Channel)app.account.chenbao.items.get(i)).name)) {
				channel =((Channel)app.account.chenbao.items.get(i))  ;
				break;
			}
		}

		// Cached ids are keyed by the user id, or "sys_name" when there is none, plus today's
		// formatted date and the catalog.
		this.cachedIds = ObdavioProviderDao.getChenbaoIds(app.account.userId ==null?"sys_name":app.account.userId,DateFormatUtils.formatDate(new Date()),catalog,
				this);
		adapter = new ChenbaoAdapter(this, handler, 2);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		// The list reaches update() and refresh() through these two fields.
		listView.updatable = this;
		listView.refreshable = this;
		backButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		// The first load counts as a refresh, so its result count is shown.
		refreshing = true;

		loadPage(0, "0");
		showLoading(catalog, getString(R.string.wait));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list) {
			// Worked example: first row 5, 4 rows visible, 20 total gives start 8, image range 4
			// to 9, and end 20. At the bottom, with first row 16, 4 visible and 20 total, start is
			// 19 and lastVisible stays 19.
			scrollInfo.start = (firstVisibleItem + visibleItemCount - 1);
			if (firstVisibleItem == 0) {
				app.imageLoadState.firstVisible = firstVisibleItem;
			} else {
				app.imageLoadState.firstVisible = (firstVisibleItem - 1);
			}
			if (scrollInfo.start == totalItemCount - 1)
				app.imageLoadState.lastVisible = scrollInfo.start;
			else {
				app.imageLoadState.lastVisible = (scrollInfo.start + 1);
			}
			scrollInfo.end = totalItemCount;

			// The activity takes the list's scroll listener, so it hands the event back to the
			// list.
			listView.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			if (view.getId() == R.id.listview_list) {
				// scrolled to the last item: the next load is not a refresh
				if (scrollInfo.start == scrollInfo.end - 1)
					refreshing = false;
			}
		}
	}
}
