/*
 * Shows the stream for one subscription catalog in a pull-to-refresh list. onCreate takes the
 * catalog from the intent and picks the matching SearchRequest from the account's subscriptions.
 * It reads the stored ids for that catalog and the current date, then starts a SubscribeListTask
 * on a background thread. The task answers through handler messages, which handleMessage turns
 * into adapter insertions, toasts or a fading status line. Scrolling to the last row, refresh()
 * and update() start further loads through loadPage, and the refreshing flag each sets decides
 * whether a result shows its row count and whether an empty result removes the footer.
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
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.task.SubscribeListTask;
import com.obdavio.android.util.DateFormatUtils;
import com.obdavio.android.util.ViewFader;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;
import com.obdavio.android.widget.Updatable;

import java.util.Date;
import java.util.LinkedList;

public class ListSubscribeActivity extends AbstractActivity
		implements View.OnClickListener,
		AbsListView.OnScrollListener, Updatable, Refreshable {

	private ObdavioApplication application;

	private PullToRefreshListView listView;

	private TextView titleView;

	private ChenbaoAdapter adapter;

	private ImageView backButton;

	private ImageView writeWeiboButton;

	private ImageView topReturnButton;

	private TextView refreshResultView;

	private Thread loadThread;

	/**
	 * Ids read from ObdavioProviderDao in onCreate; the same list is passed to every
	 * SubscribeListTask this activity starts.
	 */
	private LinkedList items;

	private Range pageInfo = new Range();

	private String catalog;

	/**
	 * Stays a fresh empty request when no subscription query equals the catalog, and is then what
	 * the tasks and the loading title receive.
	 */
	private SearchRequest subscribeItem = new SearchRequest();

	/**
	 * True for loads started by onCreate and update(), false for scroll-end loads and refresh();
	 * read only in handleMessage.
	 */
	private boolean refreshing = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 103 removes the returned group, while 105 and 106 set or clear the favorite mark at the
		// returned position, which is row 0 when the extra is missing.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeGroup(tweet);
		} else if (resultCode == 105) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position, true);
		} else if (resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageview_list_back:
				finish();
				break;
			case R.id.imageview_list_write_weibo:
				if (application.account.loggedIn) {
					startActivity(new Intent(this, WriteWeiboActivity.class));
				} else {
					showLoginDialog();
				}
				break;
			case R.id.imageview_list_top_return:
				listView.setSelection(0);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		listView = (PullToRefreshListView) findViewById(R.id.listview_list);
		listView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.textview_list_title);

		backButton = (ImageView) findViewById(R.id.imageview_list_back);
		writeWeiboButton = (ImageView) findViewById(R.id.imageview_list_write_weibo);
		topReturnButton = (ImageView) findViewById(R.id.imageview_list_top_return);
		refreshResultView = (TextView) findViewById(R.id.textView_show_refresh_result);

		application = (ObdavioApplication) getApplication();

		catalog = getIntent().getStringExtra("intent_subscribe_catalog");
		// finish() does not end onCreate, so the rest still runs; the null test in the loop keeps
		// a missing catalog from throwing there.
		if (catalog == null)
			finish();

		for (int i = 0; i < application.account.subscriptions.items.size(); i++)
			if (catalog != null
					&& catalog.equals(((SearchRequest) application.account.subscriptions.items.get(i)).query)) {
				subscribeItem = (SearchRequest) application.account.subscriptions.items.get(i);
				break;
			}

		titleView.setText(catalog);

		// Without a user id, ids are read under the "sys_name" owner key.
		items = ObdavioProviderDao.getSubscribeIds(application.account.userId == null ? "sys_name" : application.account.userId, DateFormatUtils.formatDate(new Date()),
				catalog, this);

		adapter = new ChenbaoAdapter(this, handler, 1);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		listView.updatable = this;
		listView.refreshable = this;

		backButton.setOnClickListener(this);
		writeWeiboButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);

		// Set before the first load so its result shows the updated-count line.
		refreshing = true;

		loadPage(0, "0");

		showLoading(subscribeItem.query, getString(R.string.wait));

	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			// Codes 4 and 23 are both reported as the same load error.
			case 4:
			case 23:
				Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// An empty result removes the footer only when refreshing is false, as after a
				// scroll-end load or refresh().
				if (!refreshing)
					listView.removeFooter();
				refreshResultView.setText(getString(R.string.weibo_no_data));
				ViewFader.fadeInWithHandler(refreshResultView, handler);
				break;
			case 0:
				listView.setVisibility(View.VISIBLE);
				StatusGroupList tmpTweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
				String pageFlag = msg.getData().getString("bundle_rec_pageflag");
				// The page flag chooses the position addGroups receives; "0" and "1" also jump
				// back to the first row, while "2" keeps the scroll position.
				if ("0".equals(pageFlag)) {
					adapter.addGroups(-2, tmpTweets.groups);
					listView.setSelection(0);
				} else if ("2".equals(pageFlag)) {
					adapter.addGroups(-1, tmpTweets.groups);
				} else if ("1".equals(pageFlag)) {
					adapter.addGroups(0, tmpTweets.groups);
					listView.setSelection(0);
				}
				// For example, a result of 12 groups shows "更新了 12 条数据" and fades it in.
				if (refreshing) {
					refreshResultView.setText("更新了 " + tmpTweets.groups.size() + " 条数据");
					ViewFader.fadeInWithHandler(refreshResultView, handler);
				}
				break;
			case 1:
				listView.setVisibility(View.VISIBLE);
				StatusGroupList tweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
				adapter.addGroups(-1, tweets.groups);
				break;
			case 69:
				ViewFader.fadeOut(refreshResultView);
				break;
		}
		// Runs after every message, errors and fade-out included, so the footer, both list
		// spinners and the loading dialog are reset on any answer.
		if (adapter.getCount() > 1) {
			listView.setFooterVisible(true);
		} else {
			listView.setFooterVisible(false);
		}
		listView.onRefreshComplete();
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_FLING:
				break;
			case SCROLL_STATE_IDLE:
				// start equals end - 1 only when the last row is visible, so scrolling that rests
				// at the bottom asks for the next page unless the footer is shown; refreshing is
				// cleared either way.
				if (view.getId() == R.id.listview_list && pageInfo.start == pageInfo.end - 1) {
					refreshing = false;
					if (!listView.isFooterShown()) {
						loadPage(0, "2");
					}
				}
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list) {
			pageInfo.start = firstVisibleItem + visibleItemCount - 1;
			if (firstVisibleItem == 0) {
				// The saved range reaches one row beyond the visible rows on each side, except at
				// the top and bottom. For example, first 10, visible 5 and total 30 store
				// imageLoadState.firstVisible 9 and imageLoadState.lastVisible 15.
				application.imageLoadState.firstVisible = firstVisibleItem;
			} else {
				application.imageLoadState.firstVisible = firstVisibleItem - 1;
			}
			if (pageInfo.start == totalItemCount - 1) {
				application.imageLoadState.lastVisible = pageInfo.start;
			} else {
				application.imageLoadState.lastVisible = pageInfo.start + 1;
			}
			pageInfo.end = totalItemCount;
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void update() {
		refreshing = true;
		loadPage(1, "0");
	}

	@Override
	public final void refresh() {
		refreshing = false;
		loadPage(0, "2");
	}

	private void loadPage(int action, String requestType) {
		// A call while the previous thread is still alive is dropped, not queued, even though
		// callers have already changed refreshing.
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new SubscribeListTask(this, handler, action, items, requestType,
					subscribeItem));
			loadThread.start();
		}
	}
}
