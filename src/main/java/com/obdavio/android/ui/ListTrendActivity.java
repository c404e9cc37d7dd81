/*
 * Shows the statuses of one trend catalog, named by the intent, in a plain ListView. onCreate
 * starts one TrendStatusesTask on a background thread and shows a loading dialog. The task answers
 * through handler messages, which handleMessage inserts into a TweetListAdapter before it
 * dismisses the dialog. No later page is requested, because scroll events only record the visible
 * window for image loading. A click on the trend tag is logged both when the screen opens and in
 * finish().
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.TweetListAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.statistic.store.CategoryTags;
import com.obdavio.android.task.TrendStatusesTask;

public class ListTrendActivity extends AbstractActivity
		implements View.OnClickListener, AbsListView.OnScrollListener {

	private ObdavioApplication application;

	private ListView listView;

	private TextView titleView;

	private TweetListAdapter adapter;

	private ImageView backButton;

	private ImageView writeWeiboButton;

	private ImageView topReturnButton;

	private Thread loadThread;

	private String catalog;

	private Range pageInfo = new Range();

	/**
	 * Logs the same category tag as onCreate, so each close is recorded as well as each open.
	 */
	@Override
	public void finish() {
		StatisticsReporter.logClick(CategoryTags.getTag("热点"));
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 105 and 106 set or clear favorited on the main status of the group at the returned
		// position, changing the adapter's list in place; a missing position extra means row 0.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeTweet(tweet);
		} else if (resultCode == 105) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = true;
		} else if (resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageview_list_trends_back:
				finish();
				break;
			case R.id.imageview_list_trends_write_weibo:
				if (application.account.loggedIn) {
					startActivity(new Intent(this, WriteWeiboActivity.class));
				} else {
					showLoginDialog();
				}
				break;
			case R.id.imageview_list_trends_top_return:
				listView.setSelection(0);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_trends);

		listView = (ListView) findViewById(R.id.listview_trends_list);
		titleView = (TextView) findViewById(R.id.textview_list_trends_title);

		backButton = (ImageView) findViewById(R.id.imageview_list_trends_back);
		writeWeiboButton = (ImageView) findViewById(R.id.imageview_list_trends_write_weibo);
		topReturnButton = (ImageView) findViewById(R.id.imageview_list_trends_top_return);

		application = (ObdavioApplication) getApplication();

		catalog = getIntent().getStringExtra("intent_trend_catalog");

		titleView.setText(catalog);

		adapter = new TweetListAdapter(this, handler);
		listView.setAdapter(adapter);

		writeWeiboButton.setVisibility(View.GONE);

		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);

		backButton.setOnClickListener(this);
		writeWeiboButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);

		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new TrendStatusesTask(this, handler, catalog));
			loadThread.start();
		}

		// The catalog doubles as the dialog title.
		showLoading(catalog, getString(R.string.wait));
		StatisticsReporter.logClick(CategoryTags.getTag("热点"));
	}

	@Override
	public final void handleMessage(Message msg) {
		// Codes 4 and 23 only toast, and dismissLoading runs for every code, so the dialog closes
		// on the task's first answer of any kind.
		switch (msg.what) {
			case 4:
			case 23:
				Toast.makeText(this, R.string.trend_error, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				StatusGroupList tmpTweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
				// Code 0 inserts with position -2 and returns to the top row; code 1 inserts with
				// -1 and keeps the scroll position.
				adapter.insertTweets(-2, tmpTweets.groups);
				listView.setSelection(0);
				break;
			case 1:
				StatusGroupList tweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
				adapter.insertTweets(-1, tweets.groups);
				break;
		}
		dismissLoading();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_trends_list) {
			// Index of the last visible row; for first 4, visible 6 and total 10 it is 9, the last
			// row, so lastVisible stays 9 and firstVisible becomes 3.
			pageInfo.start = firstVisibleItem + visibleItemCount - 1;
			if (firstVisibleItem == 0) {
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
		}
	}

	/**
	 * Scroll state changes start no load here, unlike the subscription and VIP lists.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int newState) {
	}
}
