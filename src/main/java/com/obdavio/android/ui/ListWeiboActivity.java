/*
 * Shows the signed-in account's posts in a pull-to-refresh list that loads newer posts on
 * pull-down and older ones at the bottom. onCreate reads stored post ids from the provider and
 * starts a WeiboListTask thread; the task reports back through handler, and handleMessage merges
 * each result into the adapter by its "what" code and page flag. onScroll records the visible rows
 * for image loading and the bottom check, and onScrollStateChanged uses them to ask for more. The
 * refreshing flag is set by each load path and read in handleMessage to choose between a count
 * banner and removing the footer.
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
import com.obdavio.android.adapter.TweetListAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.WeiboListTask;
import com.obdavio.android.util.ViewFader;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;
import com.obdavio.android.widget.Updatable;

import java.util.LinkedList;

/**
 * 微博列表界面
 * @see AbstractActivity
 * @see View.OnClickListener
 * @see AbsListView.OnScrollListener
 * @see Updatable
 * @see Refreshable
 *
 */
public class ListWeiboActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener, Updatable, Refreshable {
	/**
	 * Besides showing rows, the widget calls back into update() and refresh() once the refreshable
	 * and updatable links are set in onCreate.
	 */
	private PullToRefreshListView listView;
	//标题
	private TextView titleView;
	/**
	 * 返回按钮
	 */
	private ImageView backButton;
	/**
	 * 写微博按钮
	 */
	private ImageView writeWeiboButton;
	/**
	 * 回到顶部按钮
	 */
	private ImageView topReturnButton;
	
	/** 上下文 */
	private ObdavioApplication app;
	
	/** 列表适配器 */
	private TweetListAdapter adapter;
	/** 列表项 */
	private LinkedList items = new LinkedList<>();
	/** 列表的滚动位置 */
	private Range visibleRange = new Range();
	
	/** 刷新更新内容展现控件 */
	private TextView refreshResultView;
	
	/** 是否进入刷新 */
	private boolean refreshing = false;
	
	// 初始化List数据的线程
	private Thread loadThread;

	/**
	 * 结束界面时记录统计事件
	 */
	@Override
	public void finish() {
		// Logged before super.finish so the leave event pairs with the "tab_weibo" request logged
		// in onCreate.
		StatisticsReporter.logRequestBack("tab_weibo");
		super.finish();
	}

	/**
	 * 控件点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_back:
			finish();
			break;
		case R.id.imageview_list_write_weibo:
			// Writing a post needs a signed-in account; otherwise the inherited login dialog is
			// shown.
			if (app.account.loggedIn) {
				startActivity(new Intent(ListWeiboActivity.this, WriteWeiboActivity.class));
			} else {
				showLoginDialog();
			}

			break;

		case R.id.imageview_list_top_return:
			listView.setSelection(0);
			break;
		}

	}

	/**
	 * 列表内容滚动事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list) {
			// Example: first 10, count 6, total 40 gives start 15, image rows 9 to 16 and end 40;
			// first 34, count 6 gives start 39, the last row.
			visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			if (firstVisibleItem == 0) {
				// The image window is widened by one row each way, except where that would pass
				// the first or last row.
				app.imageLoadState.firstVisible = firstVisibleItem ;
				
			}else {
				app.imageLoadState.firstVisible = firstVisibleItem - 1;
			}
			if (visibleRange.start == totalItemCount-1) {
				app.imageLoadState.lastVisible = visibleRange.start;
				
			}else {
				app.imageLoadState.lastVisible = visibleRange.start + 1;
			}
			visibleRange.end = totalItemCount;

			// Forwarded so the pull-to-refresh widget still sees scrolling, since this activity
			// replaced its scroll listener.
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * 列表内容滚动状态改变事件
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getId() != R.id.listview_list) {
				return;
			}

			// With end 40, start 39 means the last row is on screen; the footer check skips a load
			// while the footer already shows.
			if (this.visibleRange.start == this.visibleRange.end - 1) {// 滚动到底部时自动加载
				// Load-more path, so no count banner when the data arrives.
				refreshing = false;
				if (!listView.isFooterShown()) {
					loadPage(0, "1");
				}
			}
		}
	}

	/**
	 * 重载
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 103 removes the returned post; 105 and 106 set or clear its favorited flag. A missing
		// position extra falls back to row 0.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeTweet(tweet);
		} else if (resultCode == 105) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = true;
		} else if(resultCode == 106){
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = false;
		}
	}
	
	/**
	 * 重载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		// Hidden until the first data message, code 0 or 1, makes it visible.
		listView = (PullToRefreshListView) findViewById(R.id.listview_list);
		listView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.textview_list_title);
		backButton = (ImageView) findViewById(R.id.imageview_list_back);
		writeWeiboButton = (ImageView) findViewById(R.id.imageview_list_write_weibo);
		topReturnButton = (ImageView) findViewById(R.id.imageview_list_top_return);
		refreshResultView = (TextView) findViewById(R.id.textView_show_refresh_result);
		app = (ObdavioApplication) getApplication();
		titleView.setText(getString(R.string.weibo));
		// Must come before loadPage, because the task is given this list.
		items = ObdavioProviderDao.getWeiboIds(app.account.userId, this);
		adapter = new TweetListAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		listView.refreshable = this;
		listView.updatable = this;
		backButton.setOnClickListener(this);
		writeWeiboButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		// The first load counts as a refresh, so its count banner is shown.
		refreshing = true;
		loadPage(0, "0");

		showLoading(getString(R.string.weibo), getString(R.string.wait));
		StatisticsReporter.logRequest("tab_weibo");
	}

	/**
	 *
	 * @param type 加载类型
	 * @param pageflag 0 下拉刷新 1 上拉加载更多 2 初始加载
	 */
	private void loadPage(int type, String pageflag) {
		// A call made while a load is running is dropped, not queued.
		if (loadThread == null || !loadThread.isAlive()) {
			//启动线程
			loadThread = new Thread(new WeiboListTask(this, handler, type, pageflag, items));
			loadThread.start();
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public final void update() {
		// Pull-down: type 1 with page flag "0" shows the count banner and, when data arrives,
		// jumps to the top.
		refreshing = true;
		loadPage(1, "0");
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// Every code falls through to the footer, progress and loading-dialog reset at the end,
		// even 69, which only hides the banner.
		switch (msg.what) {
		case 4:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		case 3:// 刷新时无数据，或返回数据失败
			// When loading more, an empty reply removes the footer; a refresh just shows the
			// banner.
			if (!refreshing) {
				listView.removeFooter();
			}
			refreshResultView.setText(getString(R.string.weibo_no_data));
			ViewFader.fadeInWithHandler(refreshResultView, handler);
			break;
		case 0:
			listView.setVisibility(View.VISIBLE);
			String pageflag = msg.getData().getString("bundle_rec_pageflag");
			StatusGroupList recentData = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
			if ("0".equals(pageflag)) {// 下拉刷新
				adapter.insertTweets(-2, recentData.groups);
				listView.setSelection(0);
			} else if ("1".equals(pageflag)) {// 上拉刷新
				StatusGroupList oldTweetList = adapter.getTweets();
				
				// Paging can repeat the last shown post as the first one received; e.g. shown list
				// ends at id 500, received 500, 499, 498 inserts only 499 and 498, and received
				// 500 alone shows the no-data banner.
				if (recentData.groups.size() > 0 && oldTweetList.groups.size() > 0 
						&& ((StatusGroup) recentData.groups.get(0)).main.id == ((StatusGroup) oldTweetList.groups.get(oldTweetList.groups.size() - 1)).main.id) {
					recentData.groups.remove(0);
					if (recentData.groups.size() > 0) {
						adapter.insertTweets(-1, recentData.groups);
					} else {
						refreshResultView.setText(getString(R.string.weibo_no_data));
						ViewFader.fadeInWithHandler(refreshResultView, handler);
						listView.removeFooter();
					}
				} else {
					adapter.insertTweets(-1, recentData.groups);
				}
			} else if ("2".equals(pageflag)) {// 初始加载
				adapter.insertTweets(0, recentData.groups);
				listView.setSelection(0);
			}

			if (refreshing) {
				refreshResultView.setText("更新了 " + recentData.groups.size() + " 条数据");
				ViewFader.fadeInWithHandler(refreshResultView, handler);
			}
			
			break;

		// 加载更早的数据
		case 1:
			listView.setVisibility(View.VISIBLE);
			StatusGroupList olderTweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
			StatusGroupList shownTweets = adapter.getTweets();
			// Same overlap check as page flag "1", but an answer made only of the repeated post
			// ends silently with no banner.
			if (olderTweets.groups.size() > 0 && shownTweets.groups.size() > 0 
					&& ((StatusGroup) olderTweets.groups.get(0)).main.id == ((StatusGroup) shownTweets.groups.get(shownTweets.groups.size() - 1)).main.id) {
				olderTweets.groups.remove(0);
				if (olderTweets.groups.size() > 0) {
					adapter.insertTweets(-1, olderTweets.groups);
				}
				break;
			}
			adapter.insertTweets(-1, olderTweets.groups);
			
			break;
			
		case 69:
			ViewFader.fadeOut(refreshResultView);
			break;
		}
		// The footer shows only with more than one row.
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
	public final void refresh() {
		// Load-more path: type 0 with page flag "1", matching the bottom-scroll trigger.
		refreshing = false;
		loadPage(0, "1");
	}
}
