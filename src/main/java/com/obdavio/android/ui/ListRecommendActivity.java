/*
 * Shows recommended statuses for the logged-in user, starting from recommendation ids read from
 * the content provider in onCreate. loadPage runs a RecommendLoadTask on a worker thread with a
 * direction, a position flag, the cached id list and the user id; the task answers through
 * handler, and handleMessage passes the groups to the adapter with a position argument chosen by
 * the returned page flag. The refreshing flag separates pull-down updates (update and the first
 * load) from loading more (refresh and scrolling to the end), and decides whether a count or
 * no-data notice fades in. After every message the footer, the refresh and load-more states and
 * the loading dialog are reset.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.ChenbaoAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.RecommendLoadTask;
import com.obdavio.android.util.ViewFader;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;
import com.obdavio.android.widget.Updatable;

import java.util.LinkedList;

public class ListRecommendActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener, Updatable, Refreshable {
	// Fields
	private ObdavioApplication obdavioApp;
	private PullToRefreshListView listView;
	private RelativeLayout loginLayout;
	private ChenbaoAdapter adapter;
	private ImageView backButton;
	private ImageView writeButton;
	private ImageView topReturnButton;
	private TextView refreshResultText;
	/**
	 * Recommendation ids read in onCreate; the same list object goes to every RecommendLoadTask.
	 */
	private LinkedList cachedList;
	/**
	 * One fetch thread at a time; loadPage drops requests made while it is alive.
	 */
	private Thread worker;
	//记录当前页面上可见Item的范围
	private Range visibleRange = new Range();
	//当前是否正在刷新
	private boolean refreshing = false;
	private boolean moreLoading = false;
	// Methods

	private void loadPage(int direction, String position) {
		// Arguments reach the task as given: update uses 1 and "0", onCreate 0 and "0", and
		// refresh and the scroll-to-end path 0 and "2".
		if(worker == null || !worker.isAlive()) {
			worker = new Thread(new RecommendLoadTask(this, handler, direction, cachedList, position, obdavioApp.account.userId));
			worker.start();
		}
	}

	@Override
	public final void update() {
		// Marks the load as a pull-down update so handleMessage shows how many items arrived.
		refreshing = true;
		loadPage(1, "0");
	}

	@Override
	public final void handleMessage(Message msg) {
		// The base class sees every message first, then the cases below.
		super.handleMessage(msg);
		switch(msg.what) {
		case 0:
			Bundle data0 = msg.getData();
			StatusGroupList recList = (StatusGroupList)data0.getSerializable("bundle_rec_content");
			String pageFlag = data0.getString("bundle_rec_pageflag");
			listView.setVisibility(View.VISIBLE);
			// Flags "0" and "1" also scroll back to the top, while "2", the load-more flag, does
			// not; they pass -2, 0 and -1 to addGroups respectively.
			if("0".equals(pageFlag)){
				adapter.addGroups(-2, recList.groups);
				listView.setSelection(0);
			}else if("2".equals(pageFlag)){
				adapter.addGroups(-1, recList.groups);
			}else if("1".equals(pageFlag)){
				adapter.addGroups(0, recList.groups);
				listView.setSelection(0);
			}
			// Example: an update that returns 5 groups sets "更新了 5 条数据" and fades it in; a
			// load-more adds its groups without a notice.
			if(refreshing){
				refreshResultText.setText("更新了 " + recList.groups.size() + " 条数据");
				ViewFader.fadeInWithHandler(refreshResultText, handler);
			}
			break;
		// Carries groups like code 0 but always passes -1, and neither scrolls nor shows a count.
		case 1:
			listView.setVisibility(View.VISIBLE);
			Bundle data1 = msg.getData();
			StatusGroupList recList1 = (StatusGroupList)data1.getSerializable("bundle_rec_content");
			adapter.addGroups(-1, recList1.groups);
			break;
		case 3:
			// During load-more, no data removes the footer; during an update the footer is kept.
			// The no-data notice fades in either way.
			if(!refreshing) listView.removeFooter();
			refreshResultText.setText(this.getString(R.string.weibo_no_data));
			ViewFader.fadeInWithHandler(refreshResultText, handler);
			break;
		case 4: 
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show(); 
			break;
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		// Fades the result notice out again.
		case 69:
			ViewFader.fadeOut(refreshResultText);
			break;
		}
		// Runs after every code: the footer shows only with more than one adapter item, so 0 or 1
		// items hide it, and the refresh and load-more states end along with the loading dialog.
		if(adapter.getCount()>1) listView.setFooterVisible(true);
		else listView.setFooterVisible(false);
		listView.onRefreshComplete();
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	@Override
	public final void refresh() {
		// Load-more request, so handleMessage shows no count notice and removes the footer on no
		// data.
		refreshing = false;
		loadPage(0, "2");
	}
	
	@Override
	public void finish() {
		StatisticsReporter.logRequestBack("tuijian");//统计
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 103 removes the returned group; 105 and 106 set or clear the favourite flag at the
		// returned position, 0 when the extra is missing; other codes do nothing.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup)data.getSerializableExtra("intent_tweet");
			adapter.removeGroup(tweet);
		}else if (resultCode == 105) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position, true);
		}else if (resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			adapter.setFavorited(position, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_recommend_back:
			finish();
			break;
		case R.id.imageview_list_recommend_write_weibo:
			if(obdavioApp.account.loggedIn)
				startActivity(new Intent(this, WriteWeiboActivity.class));
			else this.showLoginDialog();
			break;
		case R.id.imageview_list_recommend_top_return:
			listView.setSelection(0);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_recommend);
		obdavioApp = (ObdavioApplication)getApplication();
		listView = (PullToRefreshListView)findViewById(R.id.listview_list_recommend_all);
		listView.setVisibility(View.GONE);
		backButton = (ImageView)findViewById(R.id.imageview_list_recommend_back);
		writeButton = (ImageView)findViewById(R.id.imageview_list_recommend_write_weibo);
		topReturnButton = (ImageView)findViewById(R.id.imageview_list_recommend_top_return);
		loginLayout = (RelativeLayout)findViewById(R.id.relativelayout_list_recommend_login);
		refreshResultText = (TextView) findViewById(R.id.textView_show_refresh_result);
		//读取推荐缓存
		cachedList = ObdavioProviderDao.getRecommendIds(obdavioApp.account.userId, this);
		
		adapter = new ChenbaoAdapter(this, handler, 1);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		listView.updatable = this;
		listView.refreshable = this;
		
		//设置监听事件
		backButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		// The first load counts as an update, so its result shows a count notice as a pull-down
		// would.
		refreshing = true;
		loadPage(0, "0");//刷新推荐缓存
		//显示进度条，加载数据
		showLoading(getString(R.string.recommend), getString(R.string.wait));
		StatisticsReporter.logRequest("tuijian");//统计
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.listview_list_recommend_all) {
			// Example: firstVisibleItem 4, visibleItemCount 6 and totalItemCount 10 give start 9,
			// firstVisible 3, lastVisible 9 (already the last row) and end 10.
			visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			if(firstVisibleItem == 0)
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem;
			else
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem - 1;
			if(visibleRange.start == totalItemCount - 1)
				obdavioApp.imageLoadState.lastVisible = visibleRange.start;
			else
				obdavioApp.imageLoadState.lastVisible = visibleRange.start + 1;
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			visibleRange.end = totalItemCount;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			switch(view.getId()) {
			case R.id.listview_list_recommend_all:
				// At the last row this is a load-more, so refreshing is cleared; while the footer
				// is shown no load is started here.
				if(visibleRange.start == visibleRange.end-1) {
					refreshing = false;
					if(!listView.isFooterShown())
						loadPage(0, "2");//翻页加载更多推荐
				}
			}
		}
	}
}//end of class
