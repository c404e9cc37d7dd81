/*
 * Shows the statuses that mention the user, loaded page by page into TweetListAdapter.
 * loadMentions runs a PagedFetchTask on a worker thread with the shared Paging object, and its
 * results arrive in handleMessage, which appends them and then clears the list's load-more state
 * and the loading dialog whatever the outcome. Further pages are requested through refresh, which
 * PullToRefreshListView can call because the activity sets itself as the list's refreshable.
 * onActivityResult applies deletions and favourite changes reported through result codes, and
 * onScroll shares the visible window with the application's image loading state.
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
import com.obdavio.android.model.Paging;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.PagedFetchTask;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;

public class ListMentionsActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener, Refreshable {
	// Fields
	private ObdavioApplication obdavioApp;
	private PullToRefreshListView listView;
	private TextView titleText;
	private TweetListAdapter adapter;
	private ImageView backButton;
	private ImageView writeButton;
	private ImageView topReturnButton;
	/**
	 * Single fetch thread; loadMentions starts a new one only when none is alive, so overlapping
	 * requests are dropped.
	 */
	private Thread worker;
	//记录当前页面上可见Item的范围
	private Range visibleRange = new Range();
	/**
	 * The same Paging instance goes to every PagedFetchTask, so paging state a task keeps there
	 * carries over to the next call.
	 */
	private Paging listRequest = new Paging();
	// Methods
	private void loadMentions() {
		if(worker==null || !worker.isAlive()) {
			worker = new Thread(new PagedFetchTask(obdavioApp, handler, listRequest));
			worker.start();
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			// The list stays hidden from onCreate until the first successful load; a no-data or
			// error result leaves it hidden.
			listView.setVisibility(View.VISIBLE);
			StatusGroupList tweets = (StatusGroupList)msg.getData().getSerializable("bundle_rec_content");
			adapter.insertTweets(-1, tweets.groups);
			break;
		case 3:
			Toast.makeText(this, R.string.weibo_no_data, Toast.LENGTH_SHORT).show();
			// No more data, so the load-more footer is removed.
			listView.removeFooter();
			break;
		case 4: 
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show(); break;
		// Same toast as code 4; as the last case it needs no break.
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after every message, including codes not listed, so neither the footer's loading
		// state nor the dialog from onCreate is left showing.
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	/**
	 * Called by the list widget, which holds this activity as its refreshable; it loads the next
	 * page through the same single-thread guard.
	 */
	@Override
	public final void refresh() {
		loadMentions();
	}
	
	
	@Override
	public void finish() {
		StatisticsReporter.logRequestBack("at_me");//统计
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 103 removes the returned status from the adapter; 105 and 106 set or clear favorited on
		// the status at the returned position, which defaults to 0 when the extra is missing. Any
		// other result code, a cancel included, changes nothing.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup)data.getSerializableExtra("intent_tweet");
			adapter.removeTweet(tweet);
		}else if (resultCode == 105) {
			// position indexes the adapter's group list directly, so it refers to the list as it
			// stands when the result arrives.
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup)adapter.getTweets().groups.get(position)).main.favorited = true;
		}else if (resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup)adapter.getTweets().groups.get(position)).main.favorited = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_back:
			finish();
			break;
		case R.id.imageview_list_write_weibo:
			// Composing needs a logged-in account; otherwise the inherited login dialog is shown.
			if(obdavioApp.account.loggedIn)
				startActivity(new Intent(this, WriteWeiboActivity.class));
			else this.showLoginDialog();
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
		listView = (PullToRefreshListView)findViewById(R.id.listview_list);
		listView.setVisibility(View.GONE);
		titleText = (TextView)findViewById(R.id.textview_list_title);
		backButton = (ImageView)findViewById(R.id.imageview_list_back);
		writeButton = (ImageView)findViewById(R.id.imageview_list_write_weibo);
		topReturnButton = (ImageView)findViewById(R.id.imageview_list_top_return);
		obdavioApp = (ObdavioApplication)getApplication();
		
		titleText.setText(getString(R.string.at_me));
		adapter = new TweetListAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.removeHeader();
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		// Lets the list widget call refresh to fetch more data.
		listView.refreshable = this;
		
		//设置监听事件
		backButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		//显示进度条，加载数据
		showLoading(getString(R.string.at_me), getString(R.string.wait));
		loadMentions();
		StatisticsReporter.logRequest("at_me");//统计
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.listview_list) {
			// start is the last visible row, and the image window adds one row on each side within
			// bounds; after recording it the event is forwarded to PullToRefreshListView.onScroll
			// so the widget gets the same scroll positions.
			visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			if(firstVisibleItem == 0)
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem;
			else
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem - 1;
			if(visibleRange.start == totalItemCount - 1)
				obdavioApp.imageLoadState.lastVisible = visibleRange.start;
			else
				obdavioApp.imageLoadState.lastVisible = visibleRange.start + 1;
			visibleRange.end = totalItemCount;
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// An idle stop triggers nothing here; further pages come only through refresh.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			switch(view.getId()) {
			case R.id.listview_list:
				break;
			}
		}
	}
}//end of class
